/*
 * Shows the Firestore "Apps" collection in two lists, each backed by its own
 * FirestoreRecyclerAdapter over the same query: a vertical list with a download or install button
 * per app, and a horizontal list that collapses every app whose APK is not yet on the device. The
 * link between them is the path from arquivoApk, whose existence at bind time decides each row's
 * state in both lists. A download runs in an AsyncTask that writes to that path, and on success
 * the horizontal adapter is rebuilt so the new file appears there. Installing hands the file to
 * the package installer through a FileProvider URI on Android 7 and later, or a plain file URI
 * before that.
 */
package com.zalmelia.download;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

/**
 * Builds and starts both adapters in onCreate; adapter2 and options2 are replaced each time a
 * download finishes.
 */
public class MainActivity extends AppCompatActivity  {

    /**
     * Query source for both adapters; it must be set before carregarLista and
     * carregaraplicativosHorizon run, since both builders read it.
     */
    private CollectionReference apks;
    /**
     * In each pair the first value feeds the vertical list and the second the horizontal list.
     */
    FirestoreRecyclerOptions<Apps> options,options2;
    FirestoreRecyclerAdapter<Apps,aplicativosViewHolder> adapter,adapter2;
    RecyclerView recyclerView,recyclerView2;
    TextView apksBaixar,apksInstalar;
    File folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Created only if absent; the downloaded APKs are written under getExternalFilesDir, not
        // into this folder.
        folder = new File("sdcard/aplicativosDogerenciador");
        if(!folder.exists()){
            folder.mkdir();
        }

        apksBaixar = findViewById(R.id.apksparabaixar);
        apksInstalar = findViewById(R.id.apksparainstalar);
        final RelativeLayout bemvindo = findViewById(R.id.bemvindo);

        // Created on the main thread, so the Runnable runs on the main looper 2000 ms after
        // onCreate.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Slides the welcome panel down by its own height while fading it out over 1000
                // ms; setting GONE at the end makes the invisible panel stop taking layout space
                // and touches.
                bemvindo.animate().translationY(bemvindo.getHeight()).alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        bemvindo.setVisibility(View.GONE);
                    }
                });
            }
        },2000);


        // Throws NullPointerException if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Neither adapter filters or orders this query, so both lists receive every document in
        // the collection.
        apks = FirebaseFirestore.getInstance().collection("Apps");


        //Solicita permissoes para Leitura e escrita de arquivos SDCARD
        requestAppPermissions();


        recyclerView = findViewById(R.id.lista_apps);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView2 = findViewById(R.id.lista_apps_horizontal);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        recyclerView2.setLayoutManager(layoutManager);

        // Each call builds its own adapter and starts listening, so rows appear only once
        // Firestore delivers the first snapshot.
        carregarLista();
        carregaraplicativosHorizon();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only forwards the result; nothing in this activity reacts to whether storage access was
        // granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Binds the vertical list: each row shows the app's image, name and size, and becomes an
     * install button when its APK already exists or a download button otherwise.
     */
    private void carregarLista() {
        options = new FirestoreRecyclerOptions.Builder<Apps>()
                .setQuery(apks,Apps.class)
                .build();
        adapter = new FirestoreRecyclerAdapter<Apps, aplicativosViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final aplicativosViewHolder listaViewHolder, int position, @NonNull final Apps apps) {

                Picasso.get().load(apps.getImagem()).resize(256,256).into(listaViewHolder.logo);

                // Creates the app-specific Downloads directory before any file is written there;
                // requireNonNull throws if external storage is unavailable.
                File file = new File(Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).toString()+"/");
                if(!file.exists()){
                    file.mkdir();
                }
                // Captured by the click listeners and the AsyncTask below; this is the same path
                // the horizontal list checks, which is what keeps both lists in step.
                final String diretorio = arquivoApk(apps.getNome()).getPath();


                Picasso.get().load(apps.getImagem()).into(listaViewHolder.logo);
                listaViewHolder.nome.setText(apps.getNome());
                listaViewHolder.tamanho.setText(apps.getTamanho());

                // Runs on every bind, so the empty-list label is hidden as soon as a first row is
                // bound.
                if(Objects.requireNonNull(recyclerView.getAdapter()).getItemCount()>=1)
                    apksBaixar.setVisibility(View.GONE);
                else
                    apksBaixar.setVisibility(View.VISIBLE);

                // The state is decided once, at bind time; a file created later changes the row
                // only through onPostExecute or a later rebind.
                final File apk = new File(diretorio);
                if(apk.exists()){
                    listaViewHolder.botao.setBackground(getDrawable(R.drawable.btn_instalar_aplicativo));
                    listaViewHolder.status.setText(getString(R.string.instalar));
                    listaViewHolder.progressBar.setVisibility(View.VISIBLE);
                    listaViewHolder.statusTxt.setText(getString(R.string.no_dispositivo));
                    listaViewHolder.botao.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                it.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                it.setData(FileProvider.getUriForFile(MainActivity.this,
                                        "com.zalmelia.download.fileprovider", apk));
                                startActivity(it);
                            }else{
                                // Before Android 7 the installer receives a plain file URI tagged
                                // with the APK MIME type.
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                it.setDataAndType(Uri.fromFile(apk),
                                        "application/vnd.android.package-archive");
                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivityForResult(it, 1);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(MainActivity.this, "error",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }else {
                    listaViewHolder.botao.setBackground(getDrawable(R.drawable.btn_instalar));
                    listaViewHolder.status.setText(R.string.baixar);
                    listaViewHolder.statusTxt.setText(R.string.facaodownload);
                    listaViewHolder.botao.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // doInBackground runs off the main thread, while onPreExecute,
                            // onProgressUpdate and onPostExecute run on the main thread and update
                            // the holder captured at click time. execute() queues tasks on
                            // AsyncTask's serial executor, so downloads started one after another
                            // run in turn rather than in parallel.
                            new AsyncTask<String, Object, String>() {
                                @Override
                                protected void onPreExecute() {
                                    // Puts the row into its waiting state with the bar at 0 before
                                    // any bytes arrive.
                                    listaViewHolder.botao.setBackground(getDrawable(R.drawable.btn_status_download));
                                    listaViewHolder.status.setText(R.string.aguarde);
                                    listaViewHolder.progressBar.setProgress(0);
                                    listaViewHolder.progressBar.setVisibility(View.VISIBLE);
                                    listaViewHolder.statusTxt.setText(getString(R.string.baixando));
                                    super.onPreExecute();
                                }

                                @Override
                                protected String doInBackground(String... strings) {
                                    try {
                                        // strings[0] is the value of apps.getApk() passed to
                                        // execute.
                                        URL url = new URL(strings[0]);
                                        // This connection is used only to read Content-Length; the
                                        // bytes themselves come from a second request through
                                        // url.openStream().
                                        URLConnection connection = url.openConnection();
                                        connection.connect();


                                        //getConteudo do apk para publicar o download
                                        int lenghtOfFile = connection.getContentLength();
                                        Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                                        // try-with-resources closes both streams on success and on
                                        // failure; the FileOutputStream creates or truncates the
                                        // file at diretorio.
                                        try (InputStream input = new BufferedInputStream(url.openStream());
                                             OutputStream output = new FileOutputStream(diretorio)) {

                                            byte[] data = new byte[1024];

                                            long total = 0;
                                            int count;
                                            while ((count = input.read(data)) != -1) {
                                                total += count;
                                                // The percentage is computed in long arithmetic. For
                                                // example, 512000 of 2048000 bytes gives 51200000 /
                                                // 2048000 = 25, sent as "25". When the server sends
                                                // no length (-1), the values come out negative. A
                                                // length of 0 throws ArithmeticException, which the
                                                // catch turns into a deleted file.
                                                publishProgress(""+(int)((total*100)/lenghtOfFile));
                                                output.write(data, 0, count);
                                            }
                                            output.flush();
                                        }
                                    } catch (Exception e) {
                                        //Download incompleto: o apk parcial nao fica para instalar
                                        apk.delete();
                                    }
                                    // The return value is unused; onPostExecute judges success
                                    // only by whether the file exists.
                                    return null;
                                }

                                @Override
                                protected void onProgressUpdate(Object... values) {
                                    // Values from 1 to 999999 move the bar and show text such as
                                    // "25 %". A value of 0 or below, which covers less than 1%
                                    // done or a missing Content-Length, shows the waiting text.
                                    // Values above 999999 show the quotient of a division by
                                    // 999999.
                                    if (Integer.parseInt(values[0].toString()) > 999999) {
                                        listaViewHolder.status.setText(String.valueOf(Integer.parseInt(values[0].toString()) / 999999));
                                    } else {
                                        if (Integer.parseInt(values[0].toString()) > 0) {
                                            listaViewHolder.progressBar.setProgress(Integer.parseInt(values[0].toString()));
                                            listaViewHolder.status.setText(values[0] + " " + "%");
                                            listaViewHolder.statusTxt.setText("Baixando...");
                                        } else {
                                            listaViewHolder.statusTxt.setText("Aguardando buff");
                                            listaViewHolder.status.setText("Aguarde");
                                        }
                                    }
                                    super.onProgressUpdate(values);
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    // A failed download leaves no file because the catch deletes
                                    // it, so this check alone separates success from failure.
                                    if (apk.exists()) {
                                        listaViewHolder.botao.setBackground(getDrawable(R.drawable.btn_instalar_aplicativo));
                                        listaViewHolder.status.setText(R.string.instalar);
                                        listaViewHolder.statusTxt.setText(R.string.concluido);
                                        // Horizontal rows check the file only when they bind, so
                                        // the adapter is stopped and rebuilt to make the newly
                                        // downloaded APK appear there.
                                        adapter2.stopListening();
                                        carregaraplicativosHorizon();
                                        // Replaces the download listener, so a further tap
                                        // installs rather than downloads again.
                                        listaViewHolder.botao.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    it.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                                    it.setData(FileProvider.getUriForFile(MainActivity.this,
                                                            "com.zalmelia.download.fileprovider", apk));
                                                    startActivity(it);
                                                }else{
                                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                                    it.setDataAndType(Uri.fromFile(apk),
                                                            "application/vnd.android.package-archive");
                                                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    try {
                                                        startActivityForResult(it, 1);
                                                    } catch (ActivityNotFoundException e) {
                                                        Toast.makeText(MainActivity.this, "error",Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        });
                                    }else{
                                        // Restores the download state so the user can retry.
                                        listaViewHolder.botao.setBackground(getDrawable(R.drawable.btn_instalar));
                                        listaViewHolder.status.setText(R.string.baixar);
                                        listaViewHolder.statusTxt.setText(R.string.facaodownload);
                                    }
                                }
                            }.execute(apps.getApk());

                        }
                    });

                }
            }

            @NonNull
            @Override
            public aplicativosViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // Inflates the vertical row layout, so only the holder fields found in adaptador
                // are non-null here.
                View view = LayoutInflater.from(viewGroup.getContext()) .inflate(R.layout.adaptador,viewGroup,false);
                return new aplicativosViewHolder(view);
            }
        };
        // Attaching the adapter before startListening means rows bound from the first snapshot can
        // already read recyclerView.getAdapter().
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }


    /**
     * Builds a fresh adapter and options for the horizontal list. It is called from onCreate and
     * again after each successful download, and each call replaces adapter2.
     */
    private void carregaraplicativosHorizon() {
        options2 = new FirestoreRecyclerOptions.Builder<Apps>()
                .setQuery(apks,Apps.class)
                .build();
        adapter2 = new FirestoreRecyclerAdapter<Apps, aplicativosViewHolder>(options2) {

            @Override
            protected void onBindViewHolder(@NonNull final aplicativosViewHolder holder, int position, @NonNull final Apps apps) {

                //Caso exista item na lista, o texto de lista vazia é ocultado
                if(Objects.requireNonNull(recyclerView2.getAdapter()).getItemCount()>=1)
                    apksInstalar.setVisibility(View.GONE);
                else
                    apksInstalar.setVisibility(View.VISIBLE);

                // A row is shown only when the APK from arquivoApk exists at bind time.
                final File file = arquivoApk(apps.getNome());
                if (file.exists()) {


                    holder.nomeDoApp_horizontal.setText(apps.getNome());
                    Picasso.get().load(apps.getImagem()).resize(256, 256).into(holder.logo_horizontal);
                    // Recycled holders may have been set to GONE by an earlier bind, so visibility
                    // must be restored explicitly here.
                    holder.nomeDoApp_horizontal.setVisibility(View.VISIBLE);
                    holder.btn_instalar_horizontal.setVisibility(View.VISIBLE);
                    holder.logo_horizontal.setVisibility(View.VISIBLE);

                    holder.btn_instalar_horizontal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                it.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                it.setData(FileProvider.getUriForFile(MainActivity.this,
                                        "com.zalmelia.download.fileprovider", file));
                                startActivity(it);
                            }else{
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                it.setDataAndType(Uri.fromFile(file),
                                        "application/vnd.android.package-archive");
                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivityForResult(it, 1);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(MainActivity.this, "error",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } else {
                    // The row stays in the adapter but is collapsed, so the list looks as if it
                    // holds only downloaded apps while the item count still includes every
                    // document.
                    holder.nomeDoApp_horizontal.setVisibility(View.GONE);
                    holder.btn_instalar_horizontal.setVisibility(View.GONE);
                    holder.logo_horizontal.setVisibility(View.GONE);
                }

            }

            @NonNull
            @Override
            public aplicativosViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // Inflates the horizontal row layout, which provides the _horizontal views this
                // adapter uses.
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adaptador_secundario,viewGroup,false);
                return new aplicativosViewHolder(view);
            }
        };
        recyclerView2.setAdapter(adapter2);
        adapter2.startListening();
    }

    /**
     * Maps an app name to <external Downloads>/<name>.apk. getName() keeps only the last path
     * segment, so a name such as "jogos/Teste" yields Teste.apk directly in the Downloads folder.
     * A null name becomes "null.apk".
     */
    private File arquivoApk(String nome) {
        File base = Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        return new File(base, new File(nome + ".apk").getName());
    }

    /**
     * Returns early below API 21 or when both permissions are already held; otherwise it asks for
     * both together with request code 0. The request is asynchronous, so onCreate goes on to build
     * the lists before the user answers.
     */
    private void requestAppPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (hasReadPermissions() && hasWritePermissions()) {
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    private boolean hasReadPermissions() {
        // Compares against PERMISSION_GRANTED, so any other status counts as missing.
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shared by both row layouts. findViewById returns null for ids missing from the inflated
     * layout, so each adapter may touch only the fields its own layout defines: the plain ones for
     * adaptador and the _horizontal ones for adaptador_secundario.
     */
    static class aplicativosViewHolder extends RecyclerView.ViewHolder{

        TextView nome;
        TextView nomeDoApp_horizontal;
        TextView tamanho;
        TextView status;
        TextView statusTxt;
        ImageView logo;
        ImageView logo_horizontal;
        ProgressBar progressBar;
        RelativeLayout botao;
        RelativeLayout btn_instalar_horizontal;

        aplicativosViewHolder(@NonNull View itemView) {
            super(itemView);

            logo = itemView.findViewById(R.id.logo);
            logo_horizontal = itemView.findViewById(R.id.logo_horizontal);

            nome = itemView.findViewById(R.id.nomeDoApp);
            nomeDoApp_horizontal = itemView.findViewById(R.id.nomeDoApp_horizontal);
            tamanho = itemView.findViewById(R.id.tamanho);

            status = itemView.findViewById(R.id.status);
            statusTxt = itemView.findViewById(R.id.statusTxt);
            botao = itemView.findViewById(R.id.design_botao_instalar);
            btn_instalar_horizontal = itemView.findViewById(R.id.btn_instalar_horizontal);

            progressBar = itemView.findViewById(R.id.progresso);
        }

    }

}
