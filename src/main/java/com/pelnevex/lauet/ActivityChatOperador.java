/*
 * Shows the taxi driver's chat with an operator on one channel under
 * FirebaseServicioTaxista.getDbChatOperador(), with the channel and title taken from intent
 * extras. The history is read once with a single-value read and drawn as bubbles: right for
 * messages whose id equals the driver profile id, left for the rest. enviarMsj writes a new
 * message with tipo 2 and the driver id, then draws it at once. The views are static, so the
 * static displayMensaje can be called from other classes to draw into the current screen, and
 * getOperadorActivo reports which channel is open. Opening the screen also resets the operator
 * message counter on the taxi map.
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
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import modelo.DataBaseLocal;
import modelo.MensajeChat;

import servicio.FirebaseServicioTaxista;

public class ActivityChatOperador extends Activity {
    // Firabase
    private DatabaseReference mDatabase;
    private Bundle bundle;
    private Bundle bundleActivity;
    private String empresa,canal,subCanal,idUsuario;
    private int tipo;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**Datos dispusitivo*/
    private static DisplayManager dm;
    private static PowerManager pm;
    private static PowerManager.WakeLock screenLock;
    private static boolean screenOn;
    /**Componetes Layout*/
    private static ScrollView scrollView;
    private static LinearLayout lyoutContenedor;
    private LinearLayout lyoutDerecho;
    private static LayoutInflater inflaterLyout;
    private static View derecho, izquierdo;
    private EditText txtMensaje;
    private static TextView msj;
    private ImageButton btnEnviarMensaje,btnCerrar;
    private TextView lblOperador;
    private ImageView imgBack;
    private static boolean minimizada;
    private DataBaseLocal dataBaseLocal;
    private ChildEventListener childEventListener;
    private HashMap<String, Object> enviarMensaje;
    private String keyPush;
    private ImageView imagen;
    private LinearLayout lyoutIzquierdaDemo,lyoutDerechaDemo;

    //Notificación
    private CharSequence notiTitulo,notiContenido,notiTemp;
    private Notification notification;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Intent activityNotificacion;
    private static ActivityChatOperador main;
    /**
     * Channel of the open chat, exposed through getOperadorActivo and cleared in onDestroy.
     */
    private static String operadorActivo;
    private ArrayList<MensajeChat> mensajeChats;
    private Iterator<MensajeChat> iterador;
    private MensajeChat mensajeChatDispley;
    private MensajeChat mensajeChat;
    private Vibrator vibrador;
    private MediaPlayer mp;
    private String dublicidad;
    private AssetFileDescriptor afd;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_operador);
        main = this;
        minimizada = false;

        // 1.- Datos de cofiguración **********************************************************************************
        bundle = getIntent().getExtras();
        // The company name comes from a string resource with ".com" removed, for example
        // "acme.com" becomes "acme".
        empresa = getResources().getString(R.string.empresa).replace(".com","");

        lblOperador = (TextView)findViewById(R.id.lblOperador);
        imgBack = (ImageView)findViewById(R.id.btnCerrar);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        // Both extras are optional: without "titulo" the label keeps its layout text, and without
        // "canal" canal stays null.
        if (bundle != null)
            if (bundle.getString("titulo") != null)
                lblOperador.setText(bundle.getString("titulo"));
        if (bundle != null)
            if (bundle.getString("canal") != null)
                canal = bundle.getString("canal");

        // Published right after reading the extras, so other classes can tell which operator
        // channel this screen shows.
        operadorActivo = canal;

        //2- Instanciar componetes
        try{
            scrollView = (ScrollView)findViewById(R.id.scroll);
            lyoutContenedor = (LinearLayout)findViewById(R.id.lyoutContenedor);
            inflaterLyout = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            txtMensaje = (EditText)findViewById(R.id.txtMensaje);
            txtMensaje.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Send action sends; other editor actions return false and keep their
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        enviarMsj();
                        handled = true;
                    }
                    return handled;
                }
            });
            btnEnviarMensaje =(ImageButton)findViewById(R.id.btnEnviarMensaje);
            btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enviarMsj();
                }
            });
        }catch (Exception e){}

        // 3.- Recuperar historial de mensaejes
        mDatabase = FirebaseServicioTaxista.getDbChatOperador().child(canal);
        // A single read draws the history once; later messages are not picked up by this listener,
        // which is why displayMensaje is static and public.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null)
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        mensajeChatDispley = data.getValue(MensajeChat.class);

                        //Mensajes propios
                        if (mensajeChatDispley.getId().equals(FirebaseServicioTaxista.getPerfil().getId())) {
                            ActivityChatOperador.displayMensaje(1, mensajeChatDispley);
                        } else {//Mensajes del operador
                            ActivityChatOperador.displayMensaje(2, mensajeChatDispley);
                        }
                    }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        //Poner en cero el contador de mensajes de operador
        if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null)
            HomePrincipalTaxista.getFragmentMapaTaxista().contadorMensaje(0);

        try {
            // The channel must parse as an integer; a null or non-numeric channel throws
            // NumberFormatException, which is swallowed.
            FirebaseServicioTaxista.setHashMapImgOperador(Integer.parseInt(canal));
        }catch (Exception e){}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Static like the other state here, so it reports the last instance that changed it.
        minimizada = true;
    }

    @Override
    public void onBackPressed() {
        minimizada = true;
        // Back only marks the chat minimized and finishes.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        minimizada = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that getMain and getOperadorActivo return null once the screen is gone. The
        // static views keep their last values.
        main = null;
        operadorActivo = null;
    }

    public void enviarMsj(){
        if (!txtMensaje.getText().toString().replace(" ","").isEmpty()){
            try{
                enviarMensaje = new HashMap<>();
                // The sender is always the driver: tipo is fixed at 2, and uid_chofer holds the
                // profile id converted to a string by concatenation.
                enviarMensaje.put("tipo",2);
                enviarMensaje.put("id",FirebaseServicioTaxista.getPerfil().getId());
                enviarMensaje.put("fecha",ServerValue.TIMESTAMP);
                enviarMensaje.put("mensaje", txtMensaje.getText().toString().trim());
                enviarMensaje.put("estado",1);
                enviarMensaje.put("uid_chofer", ""+FirebaseServicioTaxista.getPerfil().getId());

                keyPush = mDatabase.push().getKey();
                mDatabase.child(keyPush).setValue(enviarMensaje);
            }catch (Exception e){
            }
            // Drawn immediately from the untrimmed field text; no local database copy is kept for
            // operator chats.
            derecho = inflaterLyout.inflate(R.layout.lyout_msj_derecho, null);
            msj = (TextView)derecho.findViewById(R.id.msj);
            msj.setText(txtMensaje.getText().toString());
            txtMensaje.setText("");
            lyoutContenedor.addView(derecho);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Works on the static views of the most recent instance; if none has been created,
     * inflaterLyout is null and the exception is only logged.
     */
    public static void displayMensaje(int origen, MensajeChat mensajeChat){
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

    public static ActivityChatOperador getMain() {
        return main;
    }
    public static boolean isMinimizada(){
        return minimizada;
    }
    /**
     * Null when no operator chat screen exists, or once the last one has been destroyed.
     */
    public static String getOperadorActivo() {
        return operadorActivo;
    }
}
