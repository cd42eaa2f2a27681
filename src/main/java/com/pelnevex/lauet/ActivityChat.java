/*
 * Runs a chat screen on a Firebase Realtime Database node at "mensajeria"/empresa/canal, or one
 * level deeper under subCanal, with the keys read from the launching intent's extras. onCreate
 * picks the database of whichever home screen (client or taxi) is live, then attaches a child
 * listener that draws each message and saves it to DataBaseLocal. enviarMsj pushes a new child,
 * saves it locally and draws it at once; the listener skips that child by its key. Messages whose
 * sender id equals idUsuario go in right-hand bubbles, all others in left-hand ones. The static
 * main and minimizada fields let other classes ask whether a chat exists and whether it is in the
 * foreground.
 */
package com.pelnevex.lauet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import modelo.DataBaseLocal;
import modelo.MensajeChat;

import servicio.FirebaseServicioClte;
import servicio.FirebaseServicioTaxista;

public class ActivityChat extends Activity{
    // Firabase
    /**Datos de configuración*/
    private DatabaseReference mDatabase;
    private Bundle bundleActivity;
    /**
     * Set once in onCreate from the intent extras; the first three build the database path, and
     * idUsuario decides which side an incoming message is drawn on.
     */
    private String empresa,canal,subCanal,idUsuario;
    /**
     * Written as "tipo" into every outgoing message and passed to the local record of sent
     * messages.
     */
    private int tipo;
    /**Datos dispusitivo*/
    private static DisplayManager dm;
    private static PowerManager pm;
    private static PowerManager.WakeLock screenLock;
    private static boolean screenOn;
    /**Componetes Layout*/
    private ScrollView scrollView;
    private LinearLayout lyoutContenedor;
    private LinearLayout lyoutDerecho;
    private LayoutInflater inflaterLyout;
    private View derecho, izquierdo;
    private EditText txtMensaje;
    private TextView msj;
    private ImageButton btnEnviarMensaje,btnCerrar;
    /**
     * Static, so it reflects the last instance to change it: true after onPause or a close action,
     * false after onCreate and onResume.
     */
    private static boolean minimizada;
    private DataBaseLocal dataBaseLocal;
    private ChildEventListener childEventListener;
    private HashMap<String, Object> enviarMensaje;
    /**
     * Key of the last message this screen pushed; onChildAdded ignores a child with this key
     * because enviarMsj has already drawn it.
     */
    private String keyPush;
    private ImageView imagen;
    private LinearLayout lyoutIzquierdaDemo,lyoutDerechaDemo;

    //Notificación
    private CharSequence notiTitulo,notiContenido,notiTemp;
    private Notification notification;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Intent activityNotificacion;
    /**
     * Static handle to the latest created instance, returned by getMain and cleared in onDestroy.
     */
    private static ActivityChat main;
    private ArrayList<MensajeChat> mensajeChats;
    private Iterator<MensajeChat> iterador;
    private MensajeChat mensajeChatDispley;
    private MensajeChat mensajeChat;
    private Vibrator vibrador;
    private MediaPlayer mp;
    /**
     * Key of the last message from the other party that was drawn; the same key arriving again
     * right after is not drawn or saved twice.
     */
    private String dublicidad;
    private AssetFileDescriptor afd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        main = this;
        minimizada = false;

        // 1.- Datos de cofiguración **********************************************************************************
        bundleActivity = getIntent().getExtras();
        canal = bundleActivity.getString("canal");
        // subCanal is optional; when the extra is absent it stays null and the shorter database
        // path is used.
        try{
            subCanal = bundleActivity.getString("subCanal");
        }catch (Exception e){}

        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp = getResources().getString(R.string.noti_temp);

        empresa = bundleActivity.getString("empresa");
        tipo = bundleActivity.getInt("tipo");
        idUsuario = bundleActivity.getString("idUsuario");

        //2- Instanciar componetes
        try{
            btnCerrar = (ImageButton)findViewById(R.id.btnCerrar);
            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button marks the chat minimized and calls setIntentChatNull on
                    // each live home screen's map fragment; any exception there is swallowed so
                    // finish still runs.
                    minimizada = true;
                    try {
                        if (HomePrincipalTaxista.getHomePrincipal() != null)
                            HomePrincipalTaxista.getFragmentMapaTaxista().setIntentChatNull();
                        if (HomePrincipalCliente.getHomePrincipal() != null)
                            HomePrincipalCliente.getFragmentMapaCliente().setIntentChatNull();
                    }catch (Exception e){}
                    finish();
                }
            });
            scrollView = (ScrollView)findViewById(R.id.scroll);
            lyoutContenedor = (LinearLayout)findViewById(R.id.lyoutContenedor);
            inflaterLyout = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            txtMensaje = (EditText)findViewById(R.id.txtMensaje);
            txtMensaje.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down half of Enter sends, so one press does not send twice on
                    // the down and up events.
                    if(event.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_ENTER) {
                        enviarMsj();
                        return true;
                    }
                    return false;
                }
            });
            btnEnviarMensaje =(ImageButton)findViewById(R.id.btnEnviarMensaje);
            btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enviarMsj();
                }
            });
        }catch (Exception e){
        }

        // 3.- Recuperar historial de mensaejes
        try {
            // Example: canal "c1" with no subCanal listens on mensajeria/empresa/c1; with subCanal
            // "s2" it listens on mensajeria/empresa/c1/s2.
            if (subCanal == null){
                // When both home screens exist, the taxista check runs last and its reference is
                // kept. Each branch uses the database of its own home's service.
                if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getFragmentMapaCliente() != null)
                    mDatabase = FirebaseServicioClte.getNetworkDatabase().getReference("mensajeria").child(empresa).child(canal);
                if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null)
                    mDatabase = FirebaseServicioTaxista.getNetworkDatabase().getReference("mensajeria").child(empresa).child(canal);
            }else {
                if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getFragmentMapaCliente() != null)
                    mDatabase = FirebaseServicioClte.getNetworkDatabase().getReference("mensajeria").child(empresa).child(canal).child(subCanal);
                if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null)
                    mDatabase = FirebaseServicioTaxista.getNetworkDatabase().getReference("mensajeria").child(empresa).child(canal).child(subCanal);
            }
            // Escuchando los mensaje Añadidos.
            childEventListener = mDatabase.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    try {
                        if (dataSnapshot != null)
                            if (!dataSnapshot.getKey().equals(keyPush)) {
                                mensajeChat = dataSnapshot.getValue(MensajeChat.class);
                                // The sender id decides the side: equal to idUsuario is drawn
                                // right and stored with origin 1, anything else is drawn left and
                                // stored with origin 2.
                                if (idUsuario.equals(mensajeChat.getId())) {
                                    displayMensaje(1, mensajeChat);
                                    try {
                                        // The local copy stores the database key in the id field,
                                        // replacing the sender id read from the snapshot.
                                        mensajeChat.setId(dataSnapshot.getKey());
                                        dataBaseLocal = new DataBaseLocal(main);
                                        dataBaseLocal.abrir();
                                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                                    } catch (Exception e) {
                                    } finally {
                                        // The local database is closed in finally even when saving
                                        // fails, so each message opens and closes its own
                                        // connection.
                                        dataBaseLocal.cerrar();
                                    }
                                } else {
                                    // Example: two callbacks in a row for key "k7" draw the
                                    // message once, because the first sets dublicidad to "k7".
                                    if (!dataSnapshot.getKey().equals(dublicidad)) {
                                        dublicidad = dataSnapshot.getKey();
                                        displayMensaje(2, mensajeChat);
                                        try {
                                            mensajeChat.setId(dublicidad);
                                            dataBaseLocal = new DataBaseLocal(main);
                                            dataBaseLocal.abrir();
                                            dataBaseLocal.guardarMensajes(mensajeChat, 2);
                                        } catch (Exception e) {
                                        } finally {
                                            dataBaseLocal.cerrar();
                                        }
                                    }
                                }
                            }
                    }catch (Exception e){}
                }
                @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
                @Override public void onChildRemoved(DataSnapshot dataSnapshot) {}
                @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
                @Override public void onCancelled(DatabaseError databaseError) {}
            });
        }catch (Exception e){}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marked minimized whenever the screen leaves the foreground, not only when it is closed.
        minimizada = true;
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the close button, but checks that each map fragment exists instead
        // of catching exceptions.
        minimizada = true;
        if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null)
            HomePrincipalTaxista.getFragmentMapaTaxista().setIntentChatNull();
        if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getFragmentMapaCliente() != null)
            HomePrincipalCliente.getFragmentMapaCliente().setIntentChatNull();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        minimizada = false;
    }

    /**
     * Once the screen is gone getMain returns null, so the maps open the chat again for the next
     * message, and this screen stops listening.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if no newer chat has replaced this one, so a chat created before the old
        // one is destroyed stays reachable.
        if (main == this)
            main = null;
        try {
            // Guarded because mDatabase or the listener is null when onCreate failed to attach
            // one.
            mDatabase.removeEventListener(childEventListener);
        } catch (Exception e) {}
    }

    public void enviarMsj(){
        // Spaces are stripped only for this check: "   " sends nothing, while " hi " is sent as
        // "hi" after trim.
        if (!txtMensaje.getText().toString().replace(" ","").isEmpty()){
            try{
                enviarMensaje = new HashMap<>();
                enviarMensaje.put("tipo",tipo);
                enviarMensaje.put("id",idUsuario);
                // The server fills in its own time at write time, so the date does not depend on
                // the device clock.
                enviarMensaje.put("fecha", ServerValue.TIMESTAMP);
                enviarMensaje.put("mensaje", txtMensaje.getText().toString().trim());
                enviarMensaje.put("estado",1);

                // The key is generated on the device before the write and kept in keyPush, so the
                // listener can recognise this message when it comes back.
                keyPush = mDatabase.push().getKey();
                mDatabase.child(keyPush).setValue(enviarMensaje);
            }catch (Exception e){
            }
            try{
                // Guardar mensaje enviado en la base local
                dataBaseLocal = new DataBaseLocal(main);
                dataBaseLocal.abrir();
                // Saved as origin 1 with keyPush as its id; if the push failed, keyPush still
                // holds its previous value.
                dataBaseLocal.guardarMensajes(new MensajeChat(keyPush,tipo,txtMensaje.getText().toString(),0L),1);
            }catch (Exception e){
            }finally {
                try {
                    // Guarded because dataBaseLocal can still be null here if its constructor
                    // failed on first use.
                    dataBaseLocal.cerrar();
                }catch (Exception e){}
            }
            // The bubble is built from the field text before the field is cleared, so it shows the
            // untrimmed text the user typed.
            derecho = inflaterLyout.inflate(R.layout.lyout_msj_derecho, null);
            msj = (TextView)derecho.findViewById(R.id.msj);
            msj.setText(txtMensaje.getText().toString());
            txtMensaje.setText("");
            lyoutContenedor.addView(derecho);
            // Posted so the scroll runs after the new bubble has been laid out; scrolling
            // immediately would stop short of it.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * origen 1 inflates a right-hand bubble and 2 a left-hand one; any other value draws nothing,
     * and inflation errors are only logged.
     */
    public void displayMensaje(int origen, MensajeChat mensajeChat){
        switch (origen){
            case 1: //Mi mensje
                try{
                    derecho = inflaterLyout.inflate(R.layout.lyout_msj_derecho, null);
                    msj = (TextView)derecho.findViewById(R.id.msj);
                    msj.setText(mensajeChat.getMensaje());
                    lyoutContenedor.addView(derecho);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }catch (Exception e){Log.e("ErrorM",""+e.getMessage());};
                break;
            case 2: //Mensaje del otro
                try {
                    izquierdo = inflaterLyout.inflate(R.layout.lyout_msj_izquierdo, null);
                    msj = (TextView) izquierdo.findViewById(R.id.msj);
                    msj.setText(mensajeChat.getMensaje());
                    lyoutContenedor.addView(izquierdo);

                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }catch (Exception e){Log.e("ErrorM",""+e.getMessage());};
                break;
        }
    }

    /**
     * Returns the most recently created instance, or null once it is destroyed.
     */
    public static ActivityChat getMain() {
        return main;
    }
    /**
     * Static and shared, so it reports the state of the last chat instance that set it.
     */
    public static boolean isMinimizada(){
        return minimizada;
    }
}
