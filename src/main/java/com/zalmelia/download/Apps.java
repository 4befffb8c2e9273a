/*
 * Holds one app entry from the Firestore "Apps" collection: download link, image link, name and
 * size text, all stored as strings. MainActivity's adapters map each document onto it through the
 * getters and setters.
 */
package com.zalmelia.download;

public class Apps {
    String Apk;
    String Imagem;
    String Nome;
    String Tamanho;

    /**
     * Left empty because Firestore's object mapping needs a no-argument constructor to create
     * instances.
     */
    public Apps(){

    }

    public Apps(String apk, String imagem, String nome, String tamanho) {
        Apk = apk;
        Imagem = imagem;
        Nome = nome;
        Tamanho = tamanho;
    }

    public String getApk() {
        return Apk;
    }

    public void setApk(String apk) {
        Apk = apk;
    }

    public String getImagem() {
        return Imagem;
    }

    public void setImagem(String imagem) {
        Imagem = imagem;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public String getTamanho() {
        return Tamanho;
    }

    public void setTamanho(String tamanho) {
        Tamanho = tamanho;
    }
}
