/*
 * Runs the customer's main screen: a Google map sits under FragmentMapaCliente, and
 * FirebaseServicioClte is started to feed it. Static fields and static methods let that service
 * and the async tasks draw on the map: nearby taxis, the assigned driver's marker, the line to the
 * pickup point and the trip trail. The pickup and destination are chosen by panning the map.
 * buscarDireccion enters a mode, and confirmarUbicacion drops marker A or B at the map center.
 * Once both markers exist, hacerRuta asks MarcarPuntos for distance and time, which come back
 * through setKm and setTiempo.
 */
package com.pelnevex.lauet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import control.Controles;

import java.util.ArrayList;
import java.util.HashMap;

import modelo.DataBaseLocal;
import modelo.Distancia;
import modelo.PerfilCliente;
import modelo.PosicionActual;
import modelo.SolicitudEnvia;

import servicio.FirebaseServicioClte;

import servidor.AsyncTaskGeolocalizacion;
import servidor.MarcarPuntos;

/**
 * Home del cliente: menu lateral, mapa y encima FragmentMapaCliente. Arranca
 * FirebaseServicioClte, que le entrega el perfil, los taxis cercanos, la posicion del taxista
 * asignado y el estado de la solicitud.
 */
public class HomePrincipalCliente extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Current instance, set in onCreate; each static method that needs a context or runOnUiThread
     * goes through it.
     */
    private static HomePrincipalCliente main;
    private static FragmentMapaCliente fragmentMapaCliente;
    private static GoogleMap mMap;
    private static String idSolicitud;
    private static Marker markerTaxista;
    /**
     * Nearby taxi markers by key. limpiarMapa and onDestroy only empty the map here, because after
     * GoogleMap.clear the markers are already gone. limpiarTaxistasCerca removes each marker
     * first.
     */
    private static HashMap<String, Marker> taxistasCerca = new HashMap<>();
    /**
     * polylineTaxista runs from the driver to the pickup point and polylineServicio follows the
     * trip; both are removed and drawn again on each change rather than edited.
     */
    private static Polyline polylineTaxista, polylineServicio;
    /**
     * Trip points in arrival order; dibujarLineaServicio, limpiarMapa and limpiarLineas replace
     * the list with a new one instead of clearing it.
     */
    private static ArrayList<LatLng> puntosServicio = new ArrayList<>();
    /**
     * When true, setPosicionTaxista redraws polylineTaxista in colorLinea on each new position;
     * set by dibujarLinea and reset whenever the lines or the map are cleared.
     */
    private static boolean lineaTaxista;
    private static int colorLinea, colorLineaServicio;
    private static TextView lblNombreCliente, lblEmailCliente;
    private static Dialog dialogNuevaVersion;
    private static NotificationManager notificationManager;

    private SupportMapFragment mapFragment;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Marker markerPuntoA, markerPuntoB;
    private PerfilCliente perfil;
    // 1 buscando el origen, 2 buscando el destino, 0 ninguno
    private int modoBusqueda;
    /**
     * txtSectorTemp is only stored and read back through its accessors. km and tiempo hold the
     * last route from MarcarPuntos and go back to 0 and empty whenever the route is dropped.
     */
    private String txtSectorTemp, tiempo, empresa, androidID;
    private double km;
    /**
     * Kept so onDestroy can detach the connection listener.
     */
    private DatabaseReference connectedRef;
    private ValueEventListener listenerConexion;
    private DataBaseLocal db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Los fragmentos se crean de nuevo abajo: FragmentMapaCliente no puede restaurarse solo,
        // necesita setHomePrincipalCliente antes de crear su vista.
        super.onCreate(null);
        setContentView(R.layout.activity_home_cliente);
        main = this;
        // Company key used as a Firebase path segment; the ".com" is stripped because '.' is not
        // allowed in Realtime Database keys.
        empresa = getResources().getString(R.string.empresa).replace(".com", "");
        androidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        km = 0;
        tiempo = "";

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_cliente);
        navigationView = (NavigationView) findViewById(R.id.nav_view_cliente);
        lblNombreCliente = (TextView) navigationView.getHeaderView(0).findViewById(R.id.lblNombreCliente);
        lblEmailCliente = (TextView) navigationView.getHeaderView(0).findViewById(R.id.lblEmailCliente);
        // Only logout is handled; any item closes the drawer and returns true, so it is shown as
        // selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                if (item.getItemId() == R.id.nav_cerrar_sesion) {
                    cerrarSesion();
                }
                return true;
            }
        });

        // El mapa va debajo y FragmentMapaCliente encima; el fragmento necesita esta actividad
        // antes de crear su vista.
        mapFragment = SupportMapFragment.newInstance();
        fragmentMapaCliente = new FragmentMapaCliente();
        fragmentMapaCliente.setHomePrincipalCliente(this);
        // Both fragments are added in one transaction. The map arrives later through onMapReady,
        // so mMap is null until then, and most code that uses it is wrapped in a try or a null
        // check.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contenedorMapaCliente, mapFragment)
                .add(R.id.contenedorFragmentCliente, fragmentMapaCliente)
                .commit();
        mapFragment.getMapAsync(this);

        startService(new Intent(main, FirebaseServicioClte.class));

        if (ContextCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request code is not checked on return; only grantResults[0], the fine location
            // result, decides what onRequestPermissionsResult does.
            ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // Perfil guardado: cabecera del menu y busqueda de una solicitud en curso.
        perfil = null;
        // If the DataBaseLocal constructor throws, db may be null and the cerrar in finally fails
        // inside its own catch. perfil then stays null, and the menu header is left empty.
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            perfil = db.getCliente();
        } catch (Exception e) {
            Log.e("HomeClte", "" + e.getMessage());
        } finally {
            try {
                db.cerrar();
            } catch (Exception c) { }
        }
        // perfil is read again in onMapReady; without a saved profile no running request is looked
        // up.
        if (perfil != null)
            perfilCliente(perfil);

        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // Realtime Database reports true or false at .info/connected, and each change is passed
        // straight to the fragment. Any exception is swallowed, and that update is simply lost.
        listenerConexion = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    fragmentMapaCliente.conectado(snapshot.getValue(Boolean.class));
                } catch (Exception e) { }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try {
            // Throws without location permission; the exception is ignored, and
            // onRequestPermissionsResult turns it on once permission is granted.
            mMap.setMyLocationEnabled(true);
        } catch (Exception e) { }
        // Moves the camera only if the service already has a position.
        miUbicacion();
        // Una solicitud en curso se restaura con el mapa listo, porque el panel dibuja en el.
        if (perfil != null) {
            // El taxista que acepta escribe actividades/<empresa>/<cliente> con la solicitud y su
            // empresa; FirebaseServicioClte.limpiar lo borra al terminar.
            FirebaseDatabase.getInstance().getReference("actividades").child(empresa).child(perfil.getId())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                // Both children must exist for the request to be restored; a
                                // missing empresa makes toString throw, and that is only logged.
                                if (dataSnapshot.getValue() != null && dataSnapshot.child("idSolicitud").getValue() != null) {
                                    FirebaseServicioClte.restaurarSolicitud(
                                            dataSnapshot.child("idSolicitud").getValue().toString(),
                                            dataSnapshot.child("empresa").getValue().toString());
                                }
                            } catch (Exception e) {
                                Log.e("Restaurar", "" + e.getMessage());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which is ACCESS_FINE_LOCATION, the first permission
        // requested in onCreate.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // El servicio solo pide actualizaciones al conectar, asi que se reconecta.
            FirebaseServicioClte.gps(false);
            FirebaseServicioClte.gps(true);
            try {
                // mMap is still null if the map is not ready; the exception is ignored, and
                // onMapReady turns the layer on later.
                mMap.setMyLocationEnabled(true);
            } catch (Exception e) { }
        }
    }

    @Override
    public void onBackPressed() {
        // Back works one step at a time: first the drawer, then the origin and destination search.
        // Only when the fragment's pressBack returns true does the task move to the back.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fragmentMapaCliente.getLyout_ubicacion().getVisibility() == View.VISIBLE
                || fragmentMapaCliente.getLyout_buscador().getVisibility() == View.VISIBLE) {
            // Como imgBack: sale de la busqueda de origen y destino.
            volverUbicacion();
        } else if (fragmentMapaCliente.pressBack()) {
            // La actividad sigue viva para que el servicio pueda seguir actualizando el mapa.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // connectedRef may be null if onCreate stopped before reaching it; the catch covers
            // that.
            connectedRef.removeEventListener(listenerConexion);
        } catch (Exception e) { }
        // A recreated screen may already have replaced main before the old one is destroyed. This
        // check keeps the old onDestroy from wiping the new instance's map state.
        if (main == this) {
            main = null;
            mMap = null;
            markerTaxista = null;
            taxistasCerca.clear();
            polylineTaxista = null;
            polylineServicio = null;
            lineaTaxista = false;
        }
        super.onDestroy();
    }

    /**
     * Cierra la sesion: libera el servicio, borra el login local, sale de Firebase y vuelve a
     * Inicio.
     */
    private void cerrarSesion() {
        try {
            // Each step has its own try, so a failure in one does not stop the logout. The service
            // is released before the local data and the Firebase session are removed.
            FirebaseServicioClte.cerrarApp();
        } catch (Exception e) { }
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            db.eliminarTipo();
            db.eliminarRegistros();
        } catch (Exception e) { } finally {
            try {
                db.cerrar();
            } catch (Exception c) { }
        }
        try {
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) { }
        stopService(new Intent(main, FirebaseServicioClte.class));
        Intent intent = new Intent(main, Inicio.class);
        // CLEAR_TOP with SINGLE_TOP reuses an Inicio already in the back stack and drops the
        // screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // region Estaticos

    public static HomePrincipalCliente getHomePrincipal() {
        return main;
    }

    public static FragmentMapaCliente getFragmentMapaCliente() {
        return fragmentMapaCliente;
    }

    public static String getIdSolicitud() {
        return idSolicitud;
    }

    public static void setIdSolicitud(String idSolicitud) {
        HomePrincipalCliente.idSolicitud = idSolicitud;
    }

    /**
     * Nombre y email del cliente en la cabecera del menu.
     */
    public static void perfilCliente(final PerfilCliente perfilCliente) {
        // Posts to the UI thread, so the service can pass the profile from any thread. main must
        // be set, since runOnUiThread is called outside the try.
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lblNombreCliente.setText(perfilCliente.getNombre() + " " + perfilCliente.getApellido());
                    lblEmailCliente.setText(perfilCliente.getEmail());
                } catch (Exception e) { }
            }
        });
    }

    /**
     * Aviso de nueva version; Actualizar abre la tienda.
     */
    public static void nuevaVersion(final String actual, final String nueva) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one dialog exists at a time, and later calls do nothing while it is open.
                // The dismiss listener clears the field, so a later notice can show again.
                if (dialogNuevaVersion == null) {
                    View viewXmlAlerta = main.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
                    TextView lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                    lblMensaje.setText("Hay una nueva version disponible (" + nueva + "). Su version es la " + actual + ".");
                    Button btnCancelar = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                    btnCancelar.setText("Despues");
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogNuevaVersion.dismiss();
                        }
                    });
                    Button btnAceptar = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                    btnAceptar.setText("Actualizar");
                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogNuevaVersion.dismiss();
                            try {
                                // The market: scheme needs a store app. If none handles it,
                                // startActivity throws and the web page for the same package opens
                                // instead.
                                main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName())));
                            } catch (Exception anfe) {
                                main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + main.getPackageName())));
                            }
                        }
                    });
                    dialogNuevaVersion = new Dialog(main, R.style.alert_solicitud);
                    dialogNuevaVersion.setContentView(viewXmlAlerta);
                    dialogNuevaVersion.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogNuevaVersion.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialogNuevaVersion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialogNuevaVersion = null;
                        }
                    });
                    // The dialog cannot be cancelled, so only Despues or Actualizar closes it.
                    dialogNuevaVersion.setCancelable(false);
                    dialogNuevaVersion.show();
                }
            }
        });
    }

    /**
     * Notificacion de un mensaje push; al tocarla vuelve a esta pantalla.
     */
    public static void mostrarNotificacion(String titulo, String cuerpo) {
        // Tapping the notification brings the existing screen forward instead of stacking a new
        // one.
        Intent activityNotificacion = new Intent(main, HomePrincipalCliente.class);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(main, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(main)
                .setTicker(titulo)
                .setContentIntent(pendingIntent)
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setSmallIcon(R.mipmap.ic_launcher).build();
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // The id is fixed at 2, so a new message replaces the one still shown instead of adding
        // another.
        notificationManager.notify(2, notification);
    }

    public static void eliminarNotificaciones() {
        try {
            ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (Exception e) { }
    }

    /**
     * Agrega o mueve el marcador de un taxi cercano (clave empresa_unidad).
     */
    public static void taxistasCercas(String key, PosicionActual posicionActual) {
        try {
            // A known key only moves its marker, and a new key adds one. If mMap is null,
            // addMarker throws before put, so the taxi is not recorded and the error is only
            // logged.
            LatLng latLng = new LatLng(posicionActual.getLat(), posicionActual.getLng());
            if (taxistasCerca.containsKey(key)) {
                taxistasCerca.get(key).setPosition(latLng);
            } else {
                taxistasCerca.put(key, mMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista))));
            }
        } catch (Exception e) {
            Log.e("TaxistasCerca", "" + e.getMessage());
        }
    }

    public static void limpiarTaxistasCerca() {
        // Each marker is removed from the map before the map is emptied; a failed remove is
        // skipped so the rest are still removed.
        for (Marker marker : taxistasCerca.values()) {
            try {
                marker.remove();
            } catch (Exception e) { }
        }
        taxistasCerca.clear();
    }

    public static Marker getMarkerTaxista() {
        return markerTaxista;
    }

    /**
     * Pone el marcador del taxista asignado en su ultima posicion (se vuelve a agregar, porque el
     * fragmento limpia el mapa al cambiar de estado), actualiza las lineas y, mientras viene en
     * camino, pide el tiempo estimado una vez.
     */
    public static void setPosicionTaxista(PosicionActual posicionActual) {
        try {
            LatLng latLng = new LatLng(posicionActual.getLat(), posicionActual.getLng());
            if (markerTaxista != null)
                markerTaxista.remove();
            markerTaxista = mMap.addMarker(new MarkerOptions().position(latLng).title("Taxista")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista)));

            // True only after dibujarLinea has run, so the pickup line starts from the new marker
            // position.
            if (lineaTaxista)
                dibujarLinea(colorLinea);

            // While the trail is being drawn, each position is appended and the whole trail is
            // drawn again.
            if (Controles.isDibujarLineas()) {
                puntosServicio.add(latLng);
                trazarLineaServicio();
            }

            // State 2 is where the estimated time is requested; the fragment's flag keeps later
            // positions from asking again.
            if (fragmentMapaCliente.getEstadoServicio() == 2 && !fragmentMapaCliente.isTiempoEstimadoMostrado())
                fragmentMapaCliente.tiempoEstimado();
        } catch (Exception e) {
            Log.e("PosicionTaxista", "" + e.getMessage());
        }
    }

    /**
     * Linea del taxista al punto de recogida; se redibuja con cada posicion del taxista.
     */
    public static void dibujarLinea(int color) {
        // Color and flag are stored before drawing. If no line can be drawn yet, for lack of a
        // marker or a request, the next setPosicionTaxista still draws it.
        colorLinea = color;
        lineaTaxista = true;
        try {
            if (polylineTaxista != null)
                polylineTaxista.remove();
            polylineTaxista = null;
            SolicitudEnvia solicitudEnvia = fragmentMapaCliente.getSolicitudEnvia();
            if (markerTaxista != null && solicitudEnvia != null) {
                // The line has two points only: the marker's current position and the pickup
                // coordinates of the request.
                polylineTaxista = mMap.addPolyline(new PolylineOptions()
                        .add(markerTaxista.getPosition())
                        .add(new LatLng(solicitudEnvia.getLat(), solicitudEnvia.getLng()))
                        .color(color).width(8));
            }
        } catch (Exception e) {
            Log.e("DibujarLinea", "" + e.getMessage());
        }
    }

    /**
     * Recorrido del servicio: mientras Controles.isDibujarLineas() cada posicion del taxista se
     * agrega a la linea.
     */
    public static void dibujarLineaServicio(int color) {
        colorLineaServicio = color;
        // A fresh list that starts at the driver's current position if there is a marker, so
        // points from an earlier trip are dropped.
        puntosServicio = new ArrayList<>();
        if (markerTaxista != null)
            puntosServicio.add(markerTaxista.getPosition());
        trazarLineaServicio();
    }

    private static void trazarLineaServicio() {
        try {
            if (polylineServicio != null)
                polylineServicio.remove();
            // The whole list is drawn again each time; with no points the polyline is empty.
            polylineServicio = mMap.addPolyline(new PolylineOptions().addAll(puntosServicio).color(colorLineaServicio).width(8));
        } catch (Exception e) {
            Log.e("LineaServicio", "" + e.getMessage());
        }
    }

    /**
     * Distancia y tiempo de la ruta de a a b; MarcarPuntos responde con setKm y setTiempo.
     */
    public static void hacerRuta(LatLng a, LatLng b) {
        try {
            // A failure building or starting the task is only logged, and the panel keeps its
            // previous km, time and fare.
            MarcarPuntos marcarPuntos = new MarcarPuntos(new Distancia(a.latitude, a.longitude, b.latitude, b.longitude));
            marcarPuntos.setHomePrincipalCliente(main);
            marcarPuntos.setFragmentMapaCliente(fragmentMapaCliente);
            marcarPuntos.execute();
        } catch (Exception e) {
            Log.e("HacerRuta", "" + e.getMessage());
        }
    }

    // endregion

    public GoogleMap getMmap() {
        return mMap;
    }

    public Marker getMarkerPuntoA() {
        return markerPuntoA;
    }

    public Marker getMarkerPuntoB() {
        return markerPuntoB;
    }

    public DrawerLayout getNavDrawerLayout() {
        return drawerLayout;
    }

    public FirebaseUser getFirebaseUser() {
        // Read from FirebaseAuth on each call, so it returns null once the user has signed out.
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public String getAndroidID() {
        return androidID;
    }

    public String getTxtSectorTemp() {
        return txtSectorTemp;
    }

    public void setTxtSectorTemp(String txtSectorTemp) {
        this.txtSectorTemp = txtSectorTemp;
    }

    public void desplegarMenu() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void miUbicacion() {
        try {
            // Zoom 16; nothing happens until the service has a position.
            if (FirebaseServicioClte.getLatLngActual() != null)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(FirebaseServicioClte.getLatLngActual(), 16));
        } catch (Exception e) { }
    }

    public void habilitarMapa() {
        try {
            mMap.getUiSettings().setAllGesturesEnabled(true);
        } catch (Exception e) { }
    }

    public void desabilitarMapa() {
        try {
            mMap.getUiSettings().setAllGesturesEnabled(false);
        } catch (Exception e) { }
    }

    /**
     * Direccion del centro del mapa en el campo de direccion del formulario (y el sector).
     */
    public void mostrarDireccionActual() {
        // Needs the map ready, because mMap is read here without a check.
        mostrarDireccionActualPuntoA(mMap.getCameraPosition().target);
    }

    /**
     * Direccion del punto A en el campo de direccion del formulario (y el sector). Al llenarlo,
     * AsyncTaskGeolocalizacion cierra la espera del fragmento.
     */
    public void mostrarDireccionActualPuntoA(LatLng latLng) {
        // Built with true and given this screen, like the origin lookup in confirmarUbicacion, but
        // the text goes to the fragment's EditText rather than a label.
        AsyncTaskGeolocalizacion asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
        asyncTaskGeolocalizacion.setEditText(fragmentMapaCliente.getTxtDireccion());
        asyncTaskGeolocalizacion.setHomePrincipalCliente(this);
        asyncTaskGeolocalizacion.setLatLng(latLng);
        asyncTaskGeolocalizacion.execute();
    }

    /**
     * Elegir origen y destino moviendo el mapa: 0 la barra de destino (el origen es el centro
     * actual del mapa), 1 el origen, 2 el destino.
     */
    public void buscarDireccion(int tipo) {
        // Example: tipo 0 confirms the origin at the current center in mode 1, then continues as
        // tipo 2. confirmarUbicacion shows the search bar, and the visibility changes below hide
        // it again, so this order matters.
        if (tipo == 0) {
            modoBusqueda = 1;
            confirmarUbicacion();
            tipo = 2;
        }
        modoBusqueda = tipo;

        fragmentMapaCliente.getLyout_logo().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getLyout_destino().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getLyout_panel_clte().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getLyout_buscador().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getLyout_ubicacion().setVisibility(View.VISIBLE);
        fragmentMapaCliente.getBtnConfirmarUbicacion().setVisibility(View.VISIBLE);

        // Tipo 1 works on marker A; any other value works on marker B.
        Marker marker = tipo == 1 ? markerPuntoA : markerPuntoB;
        if (tipo == 1) {
            fragmentMapaCliente.getLblTituloUbicacion().setText("Mueva el mapa al punto de recogida");
            fragmentMapaCliente.getImgPuntoOrigen().setVisibility(View.VISIBLE);
            fragmentMapaCliente.getImgPuntoDestino().setVisibility(View.INVISIBLE);
        } else {
            fragmentMapaCliente.getLblTituloUbicacion().setText("Mueva el mapa al destino");
            fragmentMapaCliente.getImgPuntoOrigen().setVisibility(View.INVISIBLE);
            fragmentMapaCliente.getImgPuntoDestino().setVisibility(View.VISIBLE);
        }
        // Mientras se elige, el pin del centro reemplaza al marcador.
        if (marker != null) {
            marker.setVisible(false);
            try {
                // Centering on the old marker lets the center pin start where the point already
                // was.
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            } catch (Exception e) { }
        }
    }

    /**
     * Fija el punto que se esta eligiendo en el centro del mapa, busca su direccion y, con los dos
     * puntos, calcula la ruta.
     */
    public void confirmarUbicacion() {
        // The current camera target becomes the chosen point.
        LatLng centro = mMap.getCameraPosition().target;
        AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
        if (modoBusqueda == 1) {
            if (markerPuntoA != null)
                markerPuntoA.remove();
            markerPuntoA = mMap.addMarker(new MarkerOptions().position(centro)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_punto_a)).title("Origen"));
            // Only the origin lookup gets this screen; the destination lookup only fills
            // lblDestino.
            asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
            asyncTaskGeolocalizacion.setHomePrincipalCliente(this);
            asyncTaskGeolocalizacion.setTxtView(fragmentMapaCliente.getLblOrigen());
        } else if (modoBusqueda == 2) {
            if (markerPuntoB != null)
                markerPuntoB.remove();
            markerPuntoB = mMap.addMarker(new MarkerOptions().position(centro)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_punto_b)).title("Destino"));
            asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(false);
            asyncTaskGeolocalizacion.setTxtView(fragmentMapaCliente.getLblDestino());
        } else {
            // With no mode active, confirming does nothing.
            return;
        }
        asyncTaskGeolocalizacion.setLatLng(centro);
        asyncTaskGeolocalizacion.execute();
        // The mode is reset after the lookup starts, so a second press does nothing until a new
        // search begins.
        modoBusqueda = 0;

        fragmentMapaCliente.getImgPuntoOrigen().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getImgPuntoDestino().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getLyout_ubicacion().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getLyout_buscador().setVisibility(View.VISIBLE);

        // The route is requested only when both points exist; picking either point again requests
        // it again.
        if (markerPuntoA != null && markerPuntoB != null)
            hacerRuta(markerPuntoA.getPosition(), markerPuntoB.getPosition());
    }

    /**
     * Vuelve a la pantalla inicial: sin puntos A y B, sin ruta, con la barra de destino.
     */
    public void volverUbicacion() {
        // The markers are removed and nulled, so the next confirm creates fresh ones and no route
        // is built from old points.
        modoBusqueda = 0;
        if (markerPuntoA != null)
            markerPuntoA.remove();
        if (markerPuntoB != null)
            markerPuntoB.remove();
        markerPuntoA = null;
        markerPuntoB = null;
        km = 0;
        tiempo = "";

        fragmentMapaCliente.getLyout_ubicacion().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getLyout_buscador().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getImgPuntoDestino().setVisibility(View.INVISIBLE);
        fragmentMapaCliente.getImgPuntoOrigen().setVisibility(View.VISIBLE);
        fragmentMapaCliente.getLyout_logo().setVisibility(View.VISIBLE);
        fragmentMapaCliente.getLyout_destino().setVisibility(View.VISIBLE);
        fragmentMapaCliente.getLyout_panel_clte().setVisibility(View.VISIBLE);
        fragmentMapaCliente.getLblOrigen().setText("");
        fragmentMapaCliente.getLblDestino().setText("");
        fragmentMapaCliente.getKmAproximado().setText("0 Km");
        fragmentMapaCliente.getTiempoAproximado().setText("0 min");
        // These placeholders match a route of 0 km, for which getMontoEstimado returns 0.
        fragmentMapaCliente.getMontoAproximado().setText("RD$ 0");
    }

    /**
     * Limpia el mapa y olvida marcadores y lineas.
     */
    public void limpiarMapa() {
        try {
            // clear removes every marker and polyline, so the references below are nulled rather
            // than removed one by one. taxistasCerca is only emptied, for the same reason.
            mMap.clear();
        } catch (Exception e) { }
        markerPuntoA = null;
        markerPuntoB = null;
        markerTaxista = null;
        taxistasCerca.clear();
        polylineTaxista = null;
        polylineServicio = null;
        puntosServicio = new ArrayList<>();
        lineaTaxista = false;
        // Stops setPosicionTaxista from appending to the trail.
        Controles.setDibujarLineas(false);
        modoBusqueda = 0;
        km = 0;
        tiempo = "";
    }

    /**
     * Quita la linea al punto de recogida y la del recorrido.
     */
    public void limpiarLineas() {
        try {
            if (polylineTaxista != null)
                polylineTaxista.remove();
            if (polylineServicio != null)
                polylineServicio.remove();
        } catch (Exception e) { }
        polylineTaxista = null;
        polylineServicio = null;
        // A new list, so the next trail starts empty.
        puntosServicio = new ArrayList<>();
        lineaTaxista = false;
        Controles.setDibujarLineas(false);
    }

    /**
     * Tarifa estimada de la ruta: 15 por km mas una base de 70 (la de KmYtiempo); 0 sin ruta.
     */
    public long getMontoEstimado() {
        // With no route yet, or after a reset, the result is 0 instead of the base fare.
        if (km <= 0)
            return 0;
        // Example: 2.5 km gives 2.5 × 15 + 70 = 107.5, rounded to 108.
        return Math.round(km * 15 + 70);
    }

    /**
     * Lo llama MarcarPuntos desde su hilo: se guarda y se muestra en el hilo de la interfaz.
     */
    public void setKm(double km) {
        // Stored before posting, so the fare computed on the UI thread uses this value; for
        // example, 4.0 km shows "4.0 Km" and "RD$ 130".
        this.km = km;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    fragmentMapaCliente.getKmAproximado().setText(HomePrincipalCliente.this.km + " Km");
                    fragmentMapaCliente.getMontoAproximado().setText("RD$ " + getMontoEstimado());
                } catch (Exception e) { }
            }
        });
    }

    public void setTiempo(String tiempo) {
        // Shown exactly as MarcarPuntos gave it, with no formatting here.
        this.tiempo = tiempo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    fragmentMapaCliente.getTiempoAproximado().setText(HomePrincipalCliente.this.tiempo);
                } catch (Exception e) { }
            }
        });
    }
}
