/*
 * Shows a two-sided chat backed by a Firebase Realtime Database node and mirrored in a local
 * message store. The host calls setActivity and setCanal, and optionally setSubCanal, before the
 * view is created. onCreateView then picks the sender type, binds the views and attaches a child
 * listener that saves arriving messages locally and draws them through displayMensaje: the user's
 * own messages as right bubbles, others as left bubbles, with a system notification when the
 * fragment is hidden. onResume redraws everything from the local store, enviarMsj pushes, saves
 * and draws a new own message at once, and limpiar detaches the listener.
 */
package com.pelnevex.lauet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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

public class FragmentChat extends Fragment {


    protected LayoutInflater padre;
    protected ViewGroup parent;
    protected ViewGroup viewGroupPadre;
    /**
     * Static, so one inflated view is shared by every instance of this fragment; onCreateView
     * detaches it from any earlier parent before inflating a new one.
     */
    private static View rootView;
    private Activity activityMain;
    private LayoutInflater inflaterLyout;
    private TextView msj;
    private View izquierdo, derecho;
    private LinearLayout lyoutContenedor;
    private ImageButton btnEnviarMensaje, btnCerrar;
    private EditText txtMensaje;
    /**
     * canal and subCanal are path segments under the company node; keyPush holds the key of the
     * last message this fragment pushed, so its echo from the listener can be skipped.
     */
    private String canal, subCanal, keyPush;
    private LinearLayout lyoutDerecho, lyoutIzquierdaDemo, lyoutDerechaDemo;
    private ScrollView scrollView;
    private ImageView imagen;
    private DataBaseLocal dataBaseLocal;
    private ArrayList<MensajeChat> mensajeChats;
    private MensajeChat mensajeChat, mensajeChatDispley;
    private Iterator<MensajeChat> iterador;
    private DatabaseReference mDatabase;
    private HashMap<String, Object> enviarMensaje;
    private FirebaseAuth mAuth;
    private FirebaseUser usuario;
    private ChildEventListener childEventListener;
    private CharSequence notiTitulo, notiContenido, notiTemp;
    private NotificationManager notificationManager;
    private Notification notification;
    private Intent activityNotificacion;
    private PendingIntent pendingIntent;
    /**
     * dublicidad remembers the key of the last message received from another user; empresa is the
     * company resource text with ".com" removed.
     */
    private String dublicidad, empresa;
    private Vibrator vibrador;
    private AssetFileDescriptor afd;
    private MediaPlayer mediaPlayer;
    /**
     * Set to 2 when the signed-in user's email domain matches the company and to 1 otherwise; it
     * is sent with every outgoing message.
     */
    private int tipo;
    /**
     * Static screen helpers shared by all instances; isScreenOn rewrites screenOn on each call.
     */
    private static PowerManager.WakeLock screenLock;
    private static PowerManager powerManager;
    private static DisplayManager displayManager;
    private static boolean screenOn;

    @Override
    public View onCreateView(LayoutInflater padre, ViewGroup viewGroupPadre, Bundle savedInstanceState) {
        this.padre = padre;
        this.viewGroupPadre = viewGroupPadre;
        // Inflate the layout for this fragment

        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();

            if (parent != null)
                parent.removeView(rootView);
        }

        try {
            rootView = padre.inflate(R.layout.chat, viewGroupPadre, false);
        } catch (Exception e) {
        }

        mAuth = FirebaseAuth.getInstance();
        usuario = mAuth.getCurrentUser();

        // activityMain is used here outside any try, so setActivity must be called before the view
        // is created.
        notiTitulo = activityMain.getResources().getString(R.string.noti_titulo);
        notiContenido = activityMain.getResources().getString(R.string.noti_contenido);
        notiTemp = activityMain.getResources().getString(R.string.noti_temp);

        empresa = activityMain.getResources().getString(R.string.empresa).replace(".com", "");


        try {
            btnCerrar = (ImageButton) rootView.findViewById(R.id.btnCerrar);
            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityMain.onBackPressed();

                }
            });

            if (empresa.equals(usuario.getEmail().split("@")[1].replace(".com", ""))) {
                tipo = 2;
            } else {
                tipo = 1;
            }


            scrollView = (ScrollView) rootView.findViewById(R.id.scroll);

            lyoutContenedor = (LinearLayout) rootView.findViewById(R.id.lyoutContenedor);

            // This inflater builds every message bubble in enviarMsj and displayMensaje.
            inflaterLyout = (LayoutInflater) activityMain.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            txtMensaje = (EditText) rootView.findViewById(R.id.txtMensaje);
            txtMensaje.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-down half of Enter sends, so one press sends one message.
                    // Returning true consumes the key, so the EditText does not handle it itself.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        enviarMsj();
                        return true;
                    }
                    return false;
                }
            });

            btnEnviarMensaje = (ImageButton) rootView.findViewById(R.id.btnEnviarMensaje);
            btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enviarMsj();

                }
            });
        } catch (Exception ex) {
        }

        try {
            // Example: with empresa "lauet.com", canal "c1" and subCanal "s1", the listener sits
            // at mensajeria/lauet/c1/s1; without a subCanal it sits at mensajeria/lauet/c1. The
            // client home is checked first and the taxi home second, so if both are alive the taxi
            // reference wins. If neither is alive, mDatabase keeps its previous value, and if that
            // is null, the listener call throws into the catch below.
            if (subCanal == null) {
                if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getFragmentMapaCliente() != null) {
                    mDatabase = FirebaseServicioClte.getNetworkDatabase().getReference("mensajeria").child(activityMain.getResources().getString(R.string.empresa).replace(".com", "")).child(canal);
                }

                if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                    mDatabase = FirebaseServicioTaxista.getNetworkDatabase().getReference("mensajeria").child(activityMain.getResources().getString(R.string.empresa).replace(".com", "")).child(canal);
                }
            } else {
                if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getFragmentMapaCliente() != null) {
                    mDatabase = FirebaseServicioClte.getNetworkDatabase().getReference("mensajeria").child(activityMain.getResources().getString(R.string.empresa).replace(".com", "")).child(canal).child(subCanal);
                }

                if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                    mDatabase = FirebaseServicioTaxista.getNetworkDatabase().getReference("mensajeria").child(activityMain.getResources().getString(R.string.empresa).replace(".com", "")).child(canal).child(subCanal);
                }
            }


            // Firebase calls onChildAdded once for each child already at the node and then once
            // for each new one, so attaching replays the whole history; the local store decides
            // which of these messages get drawn.
            childEventListener = mDatabase.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    try {

                        // Skips the echo of the message this fragment just pushed, which enviarMsj
                        // has already saved and drawn.
                        if (dataSnapshot != null && !dataSnapshot.getKey().equals(keyPush)) {

                            mensajeChat = dataSnapshot.getValue(MensajeChat.class);

                            // The "id" field of a message in the database holds the sender uid, so
                            // a match means the current user sent it. It is then kept with mode 1
                            // (right side) under its database key instead of the uid.
                            if (usuario.getUid().equals(mensajeChat.getId())) {

                                try {
                                    mensajeChat.setId(dataSnapshot.getKey());
                                    // A new DataBaseLocal is opened and closed around each save;
                                    // the finally closes it even when saving throws.
                                    dataBaseLocal = new DataBaseLocal(activityMain);
                                    dataBaseLocal.abrir();
                                    // A message already kept locally was drawn by onResume.
                                    if (dataBaseLocal.guardarMensajes(mensajeChat, 1))
                                        displayMensaje(1, mensajeChat);

                                } catch (Exception ex) {

                                } finally {
                                    dataBaseLocal.cerrar();
                                }

                            } else {
                                // Only the most recent foreign key is remembered. A key delivered
                                // twice in a row is dropped, while an older key delivered again
                                // passes on to the local store check.
                                if (!dataSnapshot.getKey().equals(dublicidad)) {
                                    dublicidad = dataSnapshot.getKey();


                                    try {
                                        mensajeChat.setId(dublicidad);
                                        dataBaseLocal = new DataBaseLocal(activityMain);
                                        dataBaseLocal.abrir();
                                        if (dataBaseLocal.guardarMensajes(mensajeChat, 2))
                                            displayMensaje(2, mensajeChat);

                                    } catch (Exception ex) {

                                    } finally {
                                        try {
                                            dataBaseLocal.cerrar();
                                        } catch (Exception ex) {
                                        }
                                    }

                                    // The notification depends only on the fragment being off
                                    // screen, not on whether guardarMensajes stored the message.
                                    if (!isVisible()) {


                                        // Each live home gets its own intent. Both notifications
                                        // use id 1, so if both homes are alive, the taxi one
                                        // replaces the client one.
                                        if (HomePrincipalCliente.getHomePrincipal() != null) {
                                            mostrarNotificacion("Nuevo mensaje", mensajeChat.getMensaje(), new Intent(activityMain, HomePrincipalCliente.class));
                                        }

                                        if (HomePrincipalTaxista.getHomePrincipal() != null) {
                                            mostrarNotificacion("Nuevo mensaje", mensajeChat.getMensaje(), new Intent(activityMain, HomePrincipalTaxista.class));
                                        }
                                    }


                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } catch (Exception ex) {
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clearing first keeps the redraw from stacking on bubbles already shown; if the
            // container was never bound, the error is ignored.
            lyoutContenedor.removeAllViews();
        } catch (Exception ex) {
        }
        try {
            dataBaseLocal = new DataBaseLocal(activityMain);
            dataBaseLocal.abrir();
            // If loading fails, mensajeChats keeps its previous value, which may be null, and the
            // null check below then draws nothing.
            mensajeChats = dataBaseLocal.getMensajes();

        } catch (Exception er) {
        } finally {
            try {
                dataBaseLocal.cerrar();
            } catch (Exception ex) {
            }
        }

        try {
            if (mensajeChats != null) {

                // Messages are drawn in the order the store returns them, each on the side given
                // by its stored mode; after the loop, mensajeChatDispley holds the last one.
                for (int i = 0; i < mensajeChats.size(); i++) {
                    mensajeChatDispley = mensajeChats.get(i);
                    displayMensaje(mensajeChatDispley.getModo(), mensajeChatDispley);
                }
            }

            if (mensajeChats != null && mensajeChats.size() > 0) {
                if (mensajeChatDispley != null && mensajeChatDispley.getModo() == 0) {
                    displayMensaje(mensajeChatDispley.getModo(), mensajeChatDispley);
                }
            }
        } catch (Exception ex) {
            // Appending "" turns a null message into the text "null", so Log.e receives a non-null
            // string.
            Log.e("FragmentoEe", ex.getMessage() + "");

        }
    }

    public void enviarMsj() {
        // The blank check removes only spaces. "   " is not sent, but text made only of tabs or
        // newlines passes and is sent as an empty string after trim.
        if (!txtMensaje.getText().toString().replace(" ", "").isEmpty()) {

            try {
                enviarMensaje = new HashMap<>();

                enviarMensaje.put("tipo", tipo);
                enviarMensaje.put("id", usuario.getUid());
                // ServerValue.TIMESTAMP is a placeholder that the database server replaces with
                // its own time in milliseconds when it writes the message.
                enviarMensaje.put("fecha", ServerValue.TIMESTAMP);
                enviarMensaje.put("mensaje", txtMensaje.getText().toString().trim());
                enviarMensaje.put("estado", 1);

                // push().getKey() creates a unique, time-ordered key on the client. It is stored
                // before the write so that the listener can recognise the echo.
                keyPush = mDatabase.push().getKey();
                mDatabase.child(keyPush).setValue(enviarMensaje);
            } catch (Exception ex) {

            }

            try {
                dataBaseLocal = new DataBaseLocal(activityMain);
                dataBaseLocal.abrir();
                // The local copy is saved with mode 1 under the same key as the pushed message;
                // its text is the untrimmed field content, while the sent copy is trimmed.
                dataBaseLocal.guardarMensajes(new MensajeChat(keyPush, tipo, txtMensaje.getText().toString(), 0L), 1);

            } catch (Exception ex) {

            } finally {
                try {
                    dataBaseLocal.cerrar();
                } catch (Exception ex) {
                }
            }


            // This bubble is drawn directly rather than through displayMensaje. The text is read
            // before the next lines clear the field.
            derecho = inflaterLyout.inflate(R.layout.lyout_msj_derecho, null);
            msj = (TextView) derecho.findViewById(R.id.msj);
            msj.setText(txtMensaje.getText().toString());
            txtMensaje.setText("");
            lyoutContenedor.addView(derecho);

            // Posting the scroll lets the new bubble be laid out first, so fullScroll reaches the
            // real bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }


    /**
     * Adds one bubble: mode 1 uses the right layout and mode 2 the left; any other mode draws
     * nothing. The work goes through runOnUiThread, which runs at once when already on the UI
     * thread. It reuses the derecho, izquierdo and msj fields shared with enviarMsj, and errors
     * inside are logged, not rethrown.
     */
    public void displayMensaje(final int modo, final MensajeChat mensaje) {
        try {

            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        switch (modo) {
                            case 1:

                                derecho = inflaterLyout.inflate(R.layout.lyout_msj_derecho, null);
                                msj = (TextView) derecho.findViewById(R.id.msj);
                                msj.setText(mensaje.getMensaje());
                                lyoutContenedor.addView(derecho);



                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });

                                break;

                            case 2:
                                izquierdo = inflaterLyout.inflate(R.layout.lyout_msj_izquierdo, null);
                                msj = (TextView) izquierdo.findViewById(R.id.msj);
                                msj.setText(mensaje.getMensaje());
                                lyoutContenedor.addView(izquierdo);

                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });

                                break;


                        }


                    } catch (Exception ex) {
                        Log.e("ErrorM", ex.getMessage() + "");
                    }


                }
            });

        } catch (Exception ex) {

        }
    }

    /**
     * Must be called before the view is created; this activity supplies resources, the local
     * store, system services and notification intents.
     */
    public void setActivity(Activity activity) {
        this.activityMain = activity;
    }

    public String getCanal() {
        return canal;
    }

    /**
     * Read only when onCreateView builds the database reference, so a later change takes effect
     * only when the view is created again.
     */
    public void setCanal(String canal) {
        this.canal = canal;
    }

    /**
     * Detaches the live listener so no more messages are drawn or notified, and empties the
     * bubbles. The local store is kept, so onResume draws them again.
     */
    public void limpiar() {
        if (mDatabase != null && childEventListener != null) {
            mDatabase.removeEventListener(childEventListener);
        }
        lyoutContenedor.removeAllViews();
    }

    public void setSubCanal(String subCanal) {
        this.subCanal = subCanal;
    }

    /**
     * Wakes the screen, vibrates and beeps, then posts a notification that opens the given
     * activity with the extra "mensaje" set to 1.
     */
    private void mostrarNotificacion(String titulo, String contenido, Intent intent) {
        intent.putExtra("mensaje", 1);

        //Abrir la pantalla y volver a dormirla
        PowerManager pm = (PowerManager) activityMain.getSystemService(Context.POWER_SERVICE);
        screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the immediate release leaves it to
        // time out as usual.
        screenLock.acquire();
        screenLock.release();

        try {
            // Vibrates for 1.5 s only when vibrador is null. The player's completion listener
            // resets it, so while a beep is playing, further messages do not vibrate again.
            if (vibrador == null) {
                vibrador = (Vibrator) activityMain.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception ex) {
        }

        try {
            // Plays the asset beep.mp3 once. The player stays non-null until playback completes,
            // so overlapping notifications do not start a second beep.
            if (mediaPlayer == null) {
                afd = activityMain.getAssets().openFd("beep.mp3");
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {


                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer = null;
                        vibrador = null;

                    }
                });
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.prepare();
                mediaPlayer.start();


            }
        } catch (Exception ex) {
        }

        activityNotificacion = intent;
        // BROUGHT_TO_FRONT and SINGLE_TOP reuse an instance of the home activity already at the
        // top rather than stacking a new one; SINGLE_TOP hands the intent to its onNewIntent.
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras
        // with those of the newest intent.
        pendingIntent = PendingIntent.getActivity(activityMain, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) activityMain.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(activityMain)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(titulo)
                .setContentText(contenido)
                .setSmallIcon(R.mipmap.ic_launcher)

                .setLargeIcon(BitmapFactory.decodeResource(activityMain.getResources(), R.mipmap.ic_launcher)).build();

        // Assigning flags replaces any set by the builder. INSISTENT repeats the notification's
        // sound until it is cancelled, AUTO_CANCEL removes it when tapped, and the LED blinks
        // blue, 2 s on and 2 s off.
        notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // The fixed id 1 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(1, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isScreenOn(Context context) {
        screenOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();
            for (Display display : displays) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = powerManager.isScreenOn();
        }
        return screenOn;
    }
}
