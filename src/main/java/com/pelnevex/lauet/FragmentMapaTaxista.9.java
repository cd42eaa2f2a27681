package com.pelnevex.lauet;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;

import modelo.DataBaseLocal;
import modelo.Distancia;
import modelo.MensajeChat;
import modelo.ServicioPersonalizado;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;
import servidor.KmYtiempo;
import servidor.MarcarPuntosDinamico;

/**
 * Driver map fragment that takes incoming service requests, shows the received-client panel with
 * marker, route, distance and time, and watches the service chat. Nearly every method uses
 * homePrincipalTaxista, so setHomePrincipalTaxista must be called before any of them.
 */
public class FragmentMapaTaxista extends Fragment {
    private MarcarPuntosDinamico marcarPuntosDinamico;
    /**
     * These fields are static, so the client marker, route line and wake lock are shared by every
     * instance of this fragment.
     */
    private static MarkerOptions moCliente;
    private static Polyline polyline;
    private static PolylineOptions polylineOptions;
    private static Marker getMoCliente;
    private static PowerManager.WakeLock screenLock;
    private ArrayList<LatLng> rutas;
    private Solicitud solicitud;
    private int estadoTaxista;
    private LinearLayout lyout_cliente_recibido, lyoutOpciones;
    private RelativeLayout lyout_nuevo_servicio;
    private ImageView imgViewServAnonino, btnTarjeta, btnEfectivo, imgViewUbicacion, imgNuevoMensaje;
    private TextView txtDireccion, txtTiempo, txtKm, lblEstatus, txtTMetro, txtUnidad;
    private ImageButton btnMasOpciones;
    private MediaPlayer mp;

    private Vibrator vibrador;
    private PendingIntent pendingIntent;
    private Button btnEstado;
    private Intent intentChat, activityNotificacion;
    private Bundle extras;
    private CharSequence notiTitulo, notiContenido, notiTemp;
    private Notification notification;
    private NotificationManager notificationManager;
    private ProgressDialog progressDialogAceptar;
    private int progresoStatus;
    private Thread threadProgreso;
    private TiempoNuevoServicio tiempoNuevoServicio;
    private HomePrincipalTaxista homePrincipalTaxista;
    private LinearLayout lyoutCalificacion;
    private DataBaseLocal dataBaseLocal;

    private AssetFileDescriptor afd;
    private ChildEventListener childEventListenerChat;
    private DatabaseReference mDatabaseChat;
    private MensajeChat mensajeChat;

    private void setLyoutCliente() {
        // Acts only while the client panel is hidden, so a repeat call after the panel is shown
        // does nothing. The check runs on the caller's thread and the view work is posted to the
        // UI thread.
        if (lyout_cliente_recibido.getVisibility() == View.INVISIBLE) {

            homePrincipalTaxista.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // OCULTAR LOAD Y MOSTRAR CLIENTE RECIBIDO

                    try {
                        if (threadProgreso != null) {
                            progresoStatus = 60;
                            threadProgreso.interrupt();
                            threadProgreso = null;
                        }
                    } catch (Exception catchException) {
                    }
                    try {
                        if (progressDialogAceptar != null)
                            progressDialogAceptar.dismiss();
                    } catch (Exception catchException) {
                    }
                    try {
                        imgViewServAnonino.setVisibility(View.INVISIBLE);
                        estadoTaxista = 2;

                        btnEstado.setEnabled(true);
                        imgViewUbicacion.setVisibility(View.INVISIBLE);

                        // Stops the new-service countdown and drops it, so the next request starts
                        // a fresh one.
                        if (tiempoNuevoServicio != null) {
                            tiempoNuevoServicio.setCorrer(false);
                            tiempoNuevoServicio.setTiempo(0);
                            tiempoNuevoServicio.cancel(true);
                            tiempoNuevoServicio = null;
                        }
                        lyout_nuevo_servicio.setVisibility(View.INVISIBLE);
                        txtDireccion.setText(solicitud.getDireccion() + ". " + solicitud.getRef());
                        lyout_cliente_recibido.setVisibility(View.VISIBLE);
                        homePrincipalTaxista.movilidadDelmapa();

                        inicialChat();
                        txtTMetro.setText(String.valueOf(0));


                        // Because getMoCliente is static, the marker and route are built only on
                        // the first pass. Later calls skip this block and only refresh km and time
                        // below.
                        if (getMoCliente == null) {
                            moCliente = new MarkerOptions();
                            moCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));
                            getMoCliente = homePrincipalTaxista.getmMap()
                                    .addMarker(moCliente.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
                            //  LINEA DE MARCADO DE RUTA
                            Distancia distanciab = new Distancia(HomePrincipalTaxista.getGetMoTaxista().getPosition().latitude, HomePrincipalTaxista.getGetMoTaxista().getPosition().longitude, getMoCliente.getPosition().latitude, getMoCliente.getPosition().longitude);
                            marcarPuntosDinamico = new MarcarPuntosDinamico(distanciab);
                            marcarPuntosDinamico.setMain(homePrincipalTaxista);
                            marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
                            marcarPuntosDinamico.setPolyline(polyline);
                            marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                            marcarPuntosDinamico.setTxtKm(txtKm);
                            marcarPuntosDinamico.setTxtTiempo(txtTiempo);
                            // Runs on the thread pool so this task and the km/time task can run in
                            // parallel instead of queuing on the default serial executor.
                            marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Also runs right after the block above creates the marker, so km and time
                        // are requested on every call.
                        if (getMoCliente != null) {
                            // Distancia y Tiempo
                            Distancia distanciab = new Distancia(HomePrincipalTaxista.getGetMoTaxista().getPosition().latitude, HomePrincipalTaxista.getGetMoTaxista().getPosition().longitude, getMoCliente.getPosition().latitude, getMoCliente.getPosition().longitude);
                            KmYtiempo kmYtiempo = new KmYtiempo(distanciab);
                            kmYtiempo.setMain(homePrincipalTaxista);
                            kmYtiempo.setTxtKm(txtKm);
                            kmYtiempo.setTxtTiempo(txtTiempo);
                            kmYtiempo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception catchException) {
                    }
                }
            });
        }
    }


    /**
     * INICIAR EL CHAT, INICIAR SERVICIO DE FIREBASE
     */


    private void inicialChat() {
        // Chat node is mensajeria/<empresa>/servicios/<temporary request key>. Needs solicitud and
        // the temporary key, which verificarServicioDeEntrada sets before the request is loaded.
        mDatabaseChat = FirebaseServicioTaxista.getNetworkDatabase().getReference().child("mensajeria").child(solicitud.getEmpresa()).child("servicios").child(FirebaseServicioTaxista.getKeyTemporalSolicitud());

        // Firebase calls onChildAdded once for each message already stored when the listener
        // attaches, then once for each new one, so old messages also pass through here.
        childEventListenerChat = mDatabaseChat.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                mensajeChat = dataSnapshot.getValue(MensajeChat.class);
                // With no chat activity alive, the message is stored locally as type 1. The chat
                // is opened only while intentChat is null, so it opens once until
                // setIntentChatNull clears it.
                if (ActivityChat.getMain() == null && mensajeChat != null) {
                    try {
                        mensajeChat.setId(dataSnapshot.getKey());
                        dataBaseLocal = new DataBaseLocal(homePrincipalTaxista);
                        dataBaseLocal.abrir();
                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                    } catch (Exception catchException) {
                    } finally {
                        try {
                            // Closing happens in finally so the local database is released even
                            // when saving fails.
                            dataBaseLocal.cerrar();
                        } catch (Exception catchException) {
                        }
                    }
                    if (intentChat == null) {
                        intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                        intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        extras = new Bundle();
                        extras.putString("canal", "servicios");
                        extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                        extras.putString("empresa", solicitud.getEmpresa());
                        extras.putInt("tipo", 1);
                        extras.putString("idUsuario", FirebaseServicioTaxista.getPerfil().getId());
                        intentChat.putExtras(extras);
                        startActivity(intentChat);

                    }
                } else {
                    // With a chat activity alive but minimized, a notification is shown instead.
                    // If the chat is on screen, nothing happens here.
                    if (ActivityChat.getMain() != null && mensajeChat != null) {
                        if (ActivityChat.isMinimizada()) {
                            intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                            intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            extras = new Bundle();
                            extras.putString("canal", "servicios");
                            extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                            extras.putString("empresa", solicitud.getEmpresa());
                            extras.putInt("tipo", 1);
                            extras.putString("idUsuario", FirebaseServicioTaxista.getPerfil().getId());
                            intentChat.putExtras(extras);

                            mostrarNotificacion("Nuevo Mensaje", mensajeChat.getMensaje(), intentChat);
                            imgNuevoMensaje.setVisibility(View.VISIBLE);
                        }
                    }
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
    }


    private void limpiarChat() {
        try {

            if (childEventListenerChat != null) {
                // Deletes the whole chat node on the server before the listener is detached. The
                // null check makes this run once per inicialChat.
                mDatabaseChat.removeValue();
                mDatabaseChat.removeEventListener(childEventListenerChat);
                mDatabaseChat = null;
                childEventListenerChat = null;
            }
        } catch (Exception catchException) {
        }
    }

    /*GETTER Y SETTER CREADOS*/
    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        this.homePrincipalTaxista = homePrincipalTaxista;
    }


    /*COMPORTAMIENTO*/
    @SuppressLint("NewApi")
    public void relevo() {
        // Triggers the options button's click while the options panel is visible, before the
        // client panel is hidden.
        if (lyoutOpciones.getVisibility() == View.VISIBLE)
            btnMasOpciones.callOnClick();
        lyout_cliente_recibido.setVisibility(View.INVISIBLE);
        FirebaseServicioTaxista.enviarEstadoAlCliente(7);
    }

    @SuppressLint("NewApi")
    public void finalizarServicio() {
        if (lyoutOpciones.getVisibility() == View.VISIBLE)
            btnMasOpciones.callOnClick();
        lyout_cliente_recibido.setVisibility(View.INVISIBLE);
        servicioFinalizado();
    }

    @SuppressLint("NewApi")
    public boolean pressBack() {
        boolean result = true;
        // Back is consumed by the options panel: returns false when the panel was visible, true
        // otherwise.
        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            btnMasOpciones.callOnClick();
            result = false;
        }
        return result;
    }

    private void habilitarComentario() {
        lyoutCalificacion.setVisibility(View.VISIBLE);
        try {
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                btnTarjeta.setBackgroundDrawable(null);
                btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
            } else {
                btnTarjeta.setBackground(null);
                btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
            }
        } catch (Exception e) {
        }
    }
    /*SETTER Y GETTER*/

    public TextView getLblEstatus() {
        return lblEstatus;
    }

    public int getEstadoTaxista() {
        return estadoTaxista;
    }

    public ArrayList<LatLng> getRutas() {
        // Created lazily, so this never returns null.
        if (rutas == null)
            rutas = new ArrayList<LatLng>();
        return rutas;
    }

    // converting sec & min
    public String getString2(int d) {
        // Pads to two digits, for example 7 gives "07" and 10 gives "10".
        return d <= 9 ? "0" + String.valueOf(d) : String.valueOf(d);
    }

    public void setEstadoTaxista(int estadoTaxista) {
        this.estadoTaxista = estadoTaxista;
    }

    public TextView getTxtmetro() {
        return txtTMetro;
    }

    public TextView getTxtUnidad() {
        return txtUnidad;
    }



    private void mostrarNotificacion(String titulo, String contenido, Intent activity) {
        imgNuevoMensaje.setVisibility(View.VISIBLE);
        notiTitulo = homePrincipalTaxista.getResources().getString(R.string.noti_titulo);
        notiContenido = homePrincipalTaxista.getResources().getString(R.string.noti_contenido);
        notiTemp = homePrincipalTaxista.getResources().getString(R.string.noti_temp);

        PowerManager pm = (PowerManager) homePrincipalTaxista.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
        // released at once, so only the wake-up remains.
        screenLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
        screenLock.acquire();
        screenLock.release();

        try {
            // Vibration and beep happen only while vibrador and mp are null. onCompletion resets
            // both, so a message that arrives during the beep neither vibrates nor beeps again.
            if (vibrador == null) {
                vibrador = (Vibrator) homePrincipalTaxista.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception e) {

        }
        try {
            if (mp == null) {

                afd = homePrincipalTaxista.getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {

                        mp = null;
                        vibrador = null;
                    }
                });
                // An asset descriptor points to a region inside the package file, so the offset
                // and length are both needed.
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
                mp.start();
            }
        } catch (Exception e) {
        }
        activityNotificacion = activity;
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the latest ones.
        pendingIntent = PendingIntent.getActivity(homePrincipalTaxista, 0,
                activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) homePrincipalTaxista
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notification = new NotificationCompat.Builder(homePrincipalTaxista)
                .setTicker(notiTemp).setContentIntent(pendingIntent)
                .setContentTitle(titulo)
                .setContentText(contenido)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(homePrincipalTaxista.getResources(), R.mipmap.ic_launcher)).build();
        // Assigning flags replaces what the builder set, so FLAG_AUTO_CANCEL must stay in this
        // list for a tap to dismiss the notification.
        notification.flags = Notification.DEFAULT_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // Fixed id 1, so each new message replaces the previous notification.
        notificationManager.notify(1, notification);
    }

    /**
     * Clearing intentChat lets the next message that arrives while no chat activity exists open
     * the chat again.
     */
    public void setIntentChatNull() {

        intentChat = null;
        extras = null;
        imgNuevoMensaje.setVisibility(View.INVISIBLE);
    }

    public Solicitud getSolicitud() {
        return solicitud;
    }

    public void resetear() {
        Intent inicio = new Intent(homePrincipalTaxista, Inicio.class);

        // CLEAR_TOP with SINGLE_TOP reuses an existing Inicio and removes the activities above it.
        // The host is then finished.
        inicio.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(inicio);
        homePrincipalTaxista.finish();
    }

    //Verificar servicio de entrada - Check input service
    public void verificarServicioDeEntrada(final ServicioPersonalizado serv){
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A request is taken only when neither the new-service panel nor the client panel
                // is visible. Otherwise it is dropped.
                if (lyout_nuevo_servicio.getVisibility() != View.VISIBLE && lyout_cliente_recibido.getVisibility() != View.VISIBLE) {
                    // Both keys are set before the read finishes, so the chat path in inicialChat
                    // uses this request's key.
                    FirebaseServicioTaxista.setKeyTemporalSolicitud(serv.getServicio_key());
                    HomePrincipalTaxista.setIdSolicitud(serv.getServicio_key());
                    // Single read of the request. If the node does not exist, getValue returns
                    // null and that null is passed to setSolicitud.
                    FirebaseDatabase.getInstance().getReference("solicitudes").child(serv.getEmpresa()).child(serv.getServicio_key()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                solicitud = dataSnapshot.getValue(Solicitud.class);
                                FirebaseServicioTaxista.setSolicitud(solicitud);
                                FirebaseServicioTaxista.servicioDisponible();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }


            }
        });
    }


}
