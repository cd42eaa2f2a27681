/*
 * Runs the driver's main screen. A Google map sits under FragmentMapaTaxista, and a drawer menu
 * switches the driver between active (1) and inactive (9) or logs out. The screen also shows the
 * dialogs the background service asks for. It follows the device location through a fused location
 * client. While the fragment is in state 5, it appends each position to a trip stored in
 * DataBaseLocal, which the taximeter methods read back to sum the kilometres. Static fields and
 * methods let FirebaseServicioTaxista reach the current instance, and onDestroy clears them only
 * while that instance is still current.
 */
package com.pelnevex.lauet;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;

import control.CargarImagen;
import control.DistanciaEntre;
import control.RotacionDeMarcador;
import modelo.DataBaseLocal;
import servicio.FirebaseServicioTaxista;

/**
 * Pantalla principal del taxista: menu lateral (nombre, foto, ACTIVO / INACTIVO, cerrar sesion),
 * el mapa y encima el FragmentMapaTaxista. Arranca FirebaseServicioTaxista, que publica la
 * posicion en ultimaPosicion; esta pantalla solo sigue la posicion para mover el marcador del
 * taxi y, en servicio (estado 5), guardar el recorrido que se factura.
 */
public class HomePrincipalTaxista extends AppCompatActivity implements OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Current instance used by the static methods; the dialog methods return early while it is
     * null.
     */
    private static HomePrincipalTaxista main;
    private static FragmentMapaTaxista fragmentMapaTaxista;
    /**
     * True between onPause and onResume; the service reads it through isMinimizada.
     */
    private static boolean minimizada;
    private static String idSolicitud, empresa;
    /**
     * Last known position. It is static, so it survives into a new instance, and it is set even
     * before the map is ready.
     */
    private static LatLng latLngActual;
    /**
     * Marker template created in onMapReady; every re-added taxi marker is built from it.
     */
    private static MarkerOptions moTaxista;
    private static Marker markerTaxista;
    private static TextView lblUsuarioHeader;
    private static ImageView imgFotoHeader;
    private static Dialog dialogNotificacion, dialogVersion;
    /**
     * Id of the solicitud the open notification dialog belongs to; null when no dialog is open.
     */
    private static String keyNotificacion;

    private DrawerLayout navDrawerLayout;
    private NavigationView navigationView;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLastLocation;
    private RotacionDeMarcador rotacionDeMarcador;
    private FirebaseUser firebaseUser;
    private DatabaseReference connectedRef;
    private ValueEventListener listenerConexion;
    /**
     * Last connection state passed to the fragment; it is null until the first one, so the first
     * value is always delivered.
     */
    private Boolean conectado;
    private DataBaseLocal db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Los fragments se crean de nuevo aqui, ya unidos a esta pantalla, asi que no se restauran
        // los guardados.
        super.onCreate(null);
        setContentView(R.layout.activity_home_taxista);
        main = this;
        minimizada = false;
        // Company key for Firebase paths, without the ".com".
        empresa = getResources().getString(R.string.empresa).replace(".com", "");
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        rotacionDeMarcador = new RotacionDeMarcador(main);

        navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        lblUsuarioHeader = (TextView) navigationView.getHeaderView(0).findViewById(R.id.lblUsuarioHeader);
        imgFotoHeader = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.imgFotoHeader);

        try {
            db = new DataBaseLocal(main);
            db.abrir();
            // Restores the drawer check from the saved state: 9 marks INACTIVO, any other value
            // ACTIVO.
            navigationView.setCheckedItem(db.getEstado() == 9 ? R.id.nav_inactivo : R.id.nav_activo);
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }

        // El fragment necesita esta pantalla antes de crear su vista.
        fragmentMapaTaxista = new FragmentMapaTaxista();
        fragmentMapaTaxista.setHomePrincipalTaxista(this);
        mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contenedorMapa, mapFragment)
                .add(R.id.contenedorFragment, fragmentMapaTaxista)
                .commit();
        mapFragment.getMapAsync(this);

        startService(new Intent(main, FirebaseServicioTaxista.class));

        // Sin conexion el fragment tapa la pantalla. En INACTIVO (9) la base se desconecta a
        // proposito, y eso no cuenta como falta de conexion.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        listenerConexion = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    boolean estado = snapshot.getValue(Boolean.class);
                    if (fragmentMapaTaxista.getEstadoTaxista() == 9)
                        estado = true;
                    // Only changes reach the fragment, and only once its view exists. While the
                    // view is null the value is not stored, so it is offered again on the next
                    // callback.
                    if ((conectado == null || conectado != estado) && fragmentMapaTaxista.getView() != null) {
                        conectado = estado;
                        fragmentMapaTaxista.conectado(estado);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        buildGoogleApiClient();
        // Location starts in onConnected; the permission check inside iniciarUbicacion covers a
        // connection that arrives before the grant.
        mGoogleApiClient.connect();

        if (ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // CALL_PHONE is requested together with location. Its result is not inspected, because
            // onRequestPermissionsResult just retries iniciarUbicacion.
            ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE}, 1);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // A position kept from an earlier instance, or already reported by nuevaPosicion, takes
        // priority over the service's.
        if (latLngActual == null)
            latLngActual = FirebaseServicioTaxista.getLatLngActual();
        moTaxista = new MarkerOptions();
        moTaxista.icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
        if (latLngActual != null) {
            // Without a position no marker is added yet; the first nuevaPosicion adds it.
            markerTaxista = mMap.addMarker(moTaxista.position(latLngActual));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngActual, 16));
        }

        // Despertada por el servicio con una solicitud: se le pide que la ofrezca.
        Bundle extras = getIntent().getExtras();
        // Both extras are needed; otherwise a saved request is looked up instead.
        if (extras != null && extras.getString("keySolicitud") != null && extras.getString("empresa") != null) {
            try {
                FirebaseServicioTaxista.verificarNuevosServicios(extras.getString("empresa"), extras.getString("keySolicitud"));
            } catch (Exception e) {
                Log.e("Despertar", "" + e.getMessage());
            }
        } else {
            restaurarSolicitud();
        }
    }

    /**
     * Si actividades/empresa/uid guarda una solicitud, el servicio la restaura en el fragment.
     */
    private void restaurarSolicitud() {
        try {
            // If firebaseUser is null, getUid throws, the outer try catches it, and nothing is
            // restored.
            FirebaseDatabase.getInstance().getReference("actividades").child(empresa).child(firebaseUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                Map<String, Object> actividad = (Map<String, Object>) dataSnapshot.getValue();
                                // The request and company must both be present before the service
                                // is asked to restore anything.
                                if (actividad != null && actividad.get("idSolicitud") != null && actividad.get("empresa") != null) {
                                    FirebaseServicioTaxista.restaurarSolicitud(actividad.get("idSolicitud").toString(), actividad.get("empresa").toString());
                                }
                            } catch (Exception e) {
                                Log.e("Restaurar", "" + e.getMessage());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        } catch (Exception e) {
        }
    }

    /*region Ubicacion*/
    protected synchronized void buildGoogleApiClient() {
        // Connection failures and suspensions are not handled; location only starts from
        // onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(main)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        iniciarUbicacion();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();
    }

    private void iniciarUbicacion() {
        // Without fine location permission nothing starts; onRequestPermissionsResult calls this
        // again later.
        if (ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            // The last cached fix is shown at once, before the first update arrives.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null)
                nuevaPosicion(mLastLocation);
            // High accuracy, about every 5 s but no faster than every 2 s, and only after moving
            // at least 10 m, so a parked taxi adds no points to the trip.
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000)
                    .setFastestInterval(2000)
                    .setSmallestDisplacement(10);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    nuevaPosicion(location);
                }
            });
        } catch (Exception e) {
            Log.e("Ubicacion", "" + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the result. If the client is not connected yet, onConnected starts
        // location instead.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            iniciarUbicacion();
    }

    /**
     * Mueve el marcador del taxi. En servicio (estado 5) cada posicion se guarda en el recorrido y
     * la camara sigue al taxi.
     */
    private void nuevaPosicion(Location location) {
        mLastLocation = location;
        // The previous position is kept so the marker can be rotated from it.
        LatLng latLngVieja = latLngActual;
        latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
        // The position is recorded even without a map. The marker waits for onMapReady, which is
        // also what creates moTaxista.
        if (mMap == null)
            return;
        if (markerTaxista == null) {
            markerTaxista = mMap.addMarker(moTaxista.position(latLngActual));
        } else {
            markerTaxista.setPosition(latLngActual);
            // There is no rotation on the first fix, when no earlier point exists.
            if (latLngVieja != null)
                rotacionDeMarcador.rotateMarker(markerTaxista, latLngVieja, latLngActual);
        }
        // Only state 5 counts for the fare; positions in other states are not saved.
        if (fragmentMapaTaxista != null && fragmentMapaTaxista.getEstadoTaxista() == 5) {
            guardarRecorrido(latLngActual);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLngActual));
        }
    }

    private void guardarRecorrido(LatLng latLng) {
        try {
            // The database is opened and closed for each point, so a failure loses only that
            // point.
            db = new DataBaseLocal(main);
            db.abrir();
            db.guardarRecorrido(latLng);
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
    }

    private ArrayList<LatLng> leerRecorrido() {
        // Null if the database cannot be read; the callers treat that like an empty trip.
        ArrayList<LatLng> recorrido = null;
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            recorrido = db.getRecorrido();
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
        return recorrido;
    }
    /*endregion*/

    /*region Menu*/
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        navDrawerLayout.closeDrawer(GravityCompat.START);
        if (item.getItemId() == R.id.nav_activo) {
            cambiarEstado(1);
        } else if (item.getItemId() == R.id.nav_inactivo) {
            cambiarEstado(9);
        } else if (item.getItemId() == R.id.nav_cerrar_sesion) {
            cerrarSesion();
            // Returning false leaves the item unselected, since the screen is closing.
            return false;
        }
        return true;
    }

    /**
     * 1 = ACTIVO (recibe servicios), 9 = INACTIVO: el estado se publica en ultimaPosicion, se
     * guarda en local y la base se desconecta hasta volver a ACTIVO.
     */
    private void cambiarEstado(int estado) {
        // goOnline comes first, so the state write below happens while connected.
        if (estado == 1) {
            try {
                FirebaseDatabase.getInstance().goOnline();
            } catch (Exception e) {
            }
        }
        // The fragment state changes before goOffline, so the connection listener already sees 9
        // when the database reports that it is disconnected.
        fragmentMapaTaxista.setEstadoTaxista(estado);
        FirebaseServicioTaxista.estadoBoton(estado);
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            db.actualizarEstado(estado);
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
        fragmentMapaTaxista.getLblEstatus().setText(estado == 9 ? "INACTIVO" : "ACTIVO");
        if (estado == 9) {
            try {
                FirebaseDatabase.getInstance().goOffline();
            } catch (Exception e) {
            }
        }
    }

    /**
     * cerrarApp deja al taxista en estado 0 y desconecta la base; aqui se borra el login local,
     * se cierra la sesion de Firebase y se detiene el servicio.
     */
    private void cerrarSesion() {
        // The order is: local data first, then cerrarApp while the user is still signed in, then
        // signOut.
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            db.eliminarTipo();
            db.eliminarRegistros();
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
        FirebaseServicioTaxista.cerrarApp();
        try {
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) {
        }
        stopService(new Intent(main, FirebaseServicioTaxista.class));

        Intent intent = new Intent(main, LoginActivityTaxista.class);
        // CLEAR_TOP with SINGLE_TOP reuses a login screen already in the back stack and drops the
        // screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    /*endregion*/

    @Override
    public void onBackPressed() {
        if (navDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            navDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (fragmentMapaTaxista.pressBack()) {
            // La app sigue viva en segundo plano para recibir servicios.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        minimizada = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        minimizada = false;
    }

    @Override
    protected void onDestroy() {
        try {
            connectedRef.removeEventListener(listenerConexion);
        } catch (Exception e) {
        }
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
        }
        // A recreated screen may already have replaced main before this one is destroyed; this
        // check keeps the new instance's static state intact.
        if (main == this) {
            main = null;
            fragmentMapaTaxista = null;
            markerTaxista = null;
        }
        super.onDestroy();
    }

    /*region Mapa*/
    public void desabilitarMapa() {
        // Does nothing before the map is ready, and the same holds for habilitarMap.
        if (mMap != null)
            mMap.getUiSettings().setAllGesturesEnabled(false);
    }

    public void habilitarMap() {
        if (mMap != null)
            mMap.getUiSettings().setAllGesturesEnabled(true);
    }

    /**
     * El mapa se mueve de nuevo y vuelve al taxi.
     */
    public void movilidadDelmapa() {
        habilitarMap();
        miUbicacion();
    }

    public void miUbicacion() {
        // Prefers this screen's own fix and falls back to the service's; zoom 16.
        LatLng posicion = latLngActual != null ? latLngActual : FirebaseServicioTaxista.getLatLngActual();
        if (mMap != null && posicion != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(posicion, 16));
    }

    /**
     * Camara sobre el taxi, mas cerca, para el viaje en servicio.
     */
    public void posicionDeCamara() {
        // Zoom 17, one step closer than miUbicacion.
        LatLng posicion = markerTaxista != null ? markerTaxista.getPosition() : latLngActual;
        if (mMap != null && posicion != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(posicion, 17));
    }

    public void desplegarMenu() {
        navDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Borra del mapa las rutas y marcadores del servicio; solo vuelve el marcador del taxi.
     */
    public void limpiarLineas() {
        if (mMap == null)
            return;
        // clear also removes the taxi marker, so the reference is nulled and, if a position is
        // known, a new marker is added from moTaxista.
        mMap.clear();
        markerTaxista = null;
        if (latLngActual != null)
            markerTaxista = mMap.addMarker(moTaxista.position(latLngActual));
    }

    /**
     * El marcador del taxi queda en el mapa en cada estado del viaje (3 abordar, 4 iniciar,
     * 5 en servicio), tambien despues de limpiar el mapa.
     */
    public void tipoDeMarcadores(int estado) {
        // Adds the marker again if clearing the map left none and both the map and a position
        // exist.
        if (markerTaxista == null && mMap != null && latLngActual != null)
            markerTaxista = mMap.addMarker(moTaxista.position(latLngActual));
        if (markerTaxista != null)
            markerTaxista.setVisible(true);
    }
    /*endregion*/

    /*region Taximetro*/
    /**
     * La posicion al finalizar es el ultimo punto del recorrido.
     */
    public void ultimasCoordenadas() {
        // Adds the final point, so the last leg counts in calculadorDemillas.
        if (latLngActual != null)
            guardarRecorrido(latLngActual);
    }

    /**
     * Km recorridos en servicio: suma de los tramos entre los puntos guardados, con dos
     * decimales.
     */
    public float calculadorDemillas() {
        float metros = 0;
        ArrayList<LatLng> recorrido = leerRecorrido();
        if (recorrido != null) {
            // Sums consecutive pairs, so n points give n - 1 legs, and fewer than two points give
            // 0. Example: three points 400 m and 600 m apart give 1000 m.
            for (int i = 1; i < recorrido.size(); i++) {
                metros += DistanciaEntre.distanceBetween(recorrido.get(i - 1), recorrido.get(i));
            }
        }
        // String.format uses the default locale, which may write a comma as the decimal separator;
        // replacing it lets Float.valueOf parse the text. For example, 2500 m gives "2.50" and
        // returns 2.5.
        return Float.valueOf(String.format("%.2f", metros / 1000).replace(",", "."));
    }

    /**
     * Los puntos del recorrido para la factura, o null si no hay ninguno.
     */
    public ArrayList<LatLng> getCoordenasRecorrido() {
        ArrayList<LatLng> recorrido = leerRecorrido();
        // An empty trip also returns null, so callers need only one check.
        if (recorrido == null || recorrido.isEmpty())
            return null;
        return recorrido;
    }

    public void limpiarTaximetro() {
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            // Empties the stored trip, so the next state 5 starts summing from zero.
            db.limpiarRecorrido();
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
    }
    /*endregion*/

    /*region Llamadas del servicio*/
    public static void setLblUsuarioHeader(String nombre) {
        if (lblUsuarioHeader != null)
            lblUsuarioHeader.setText(nombre);
    }

    public static void setFotoEspecial(String url) {
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        if (imgFotoHeader != null && url != null)
            new CargarImagen(imgFotoHeader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Aviso de la FCM en una ventana; queda asociada a la solicitud en curso.
     */
    public static void mostrarNotificacion(final String titulo, final String cuerpo) {
        if (main == null)
            return;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one notification dialog is open at a time; an open one is dismissed
                    // first.
                    if (dialogNotificacion != null)
                        dialogNotificacion.dismiss();
                    View view = main.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                    ((TextView) view.findViewById(R.id.lblMensaje)).setText(titulo + "\n" + cuerpo);
                    Button btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
                    btnAceptar.setText("Aceptar");
                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogNotificacion.dismiss();
                        }
                    });
                    // The current solicitud id is captured, so cerrarVentaNotificacion closes this
                    // dialog only for that same solicitud.
                    keyNotificacion = idSolicitud;
                    dialogNotificacion = new Dialog(main, R.style.alert_solicitud);
                    dialogNotificacion.setContentView(view);
                    dialogNotificacion.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogNotificacion.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialogNotificacion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogNotificacion = null;
                            keyNotificacion = null;
                        }
                    });
                    dialogNotificacion.show();
                } catch (Exception e) {
                    Log.e("Notificacion", "" + e.getMessage());
                }
            }
        });
    }

    /**
     * La solicitud cambio: se cierra la ventana abierta para ella y la notificacion de la oferta
     * (id 0, la que pone el servicio).
     */
    public static void cerrarVentaNotificacion(final String key) {
        if (main == null)
            return;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog closes only when the key matches, but notification 0 is cancelled
                    // in every case.
                    if (dialogNotificacion != null && key != null && key.equals(keyNotificacion))
                        dialogNotificacion.dismiss();
                    ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Cancels every notification of the app, including the offer; any failure, such as main being
     * null, is ignored.
     */
    public static void eliminarNotificaciones() {
        try {
            ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (Exception e) {
        }
    }

    /**
     * Hay una version nueva: solo se puede seguir actualizando desde la tienda.
     */
    public static void nuevaVersion(final String actual, final String nueva) {
        // At most one version dialog; this check runs on the calling thread, before anything is
        // posted.
        if (main == null || dialogVersion != null)
            return;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = main.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                ((TextView) view.findViewById(R.id.lblMensaje)).setText("Hay una nueva versión (" + nueva + "). Versión instalada: " + actual + ".");
                Button btnAceptar = (Button) view.findViewById(R.id.btnAceptar);
                btnAceptar.setText("Actualizar");
                // Actualizar opens the store without dismissing the dialog. market: needs a store
                // app, and when none handles it, the web page opens instead.
                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + main.getPackageName())));
                        }
                    }
                });
                dialogVersion = new Dialog(main, R.style.alert_solicitud);
                dialogVersion.setContentView(view);
                dialogVersion.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogVersion.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialogVersion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogVersion = null;
                    }
                });
                dialogVersion.setCancelable(false);
                dialogVersion.show();
            }
        });
    }

    /**
     * Sin solicitud asignada en un estado de viaje: el fragment vuelve a Inicio.
     */
    public static void resetear() {
        // Does nothing once onDestroy has cleared the fragment.
        if (fragmentMapaTaxista != null)
            fragmentMapaTaxista.resetear();
    }
    /*endregion*/

    /*region Getter y setter*/
    public static HomePrincipalTaxista getHomePrincipal() {
        return main;
    }

    public static FragmentMapaTaxista getFragmentMapaTaxista() {
        return fragmentMapaTaxista;
    }

    public static boolean isMinimizada() {
        return minimizada;
    }

    public static String getIdSolicitud() {
        return idSolicitud;
    }

    public static void setIdSolicitud(String idSolicitud) {
        HomePrincipalTaxista.idSolicitud = idSolicitud;
    }

    public static String getEmpresa() {
        return empresa;
    }

    public static LatLng getLatLngActual() {
        return latLngActual;
    }

    public static Marker getMarkerTaxista() {
        return markerTaxista;
    }

    /**
     * Replaces the static marker reference that nuevaPosicion, limpiarLineas and tipoDeMarcadores
     * work on.
     */
    public void setMarkerTaxista(Marker marker) {
        markerTaxista = marker;
    }

    /**
     * Replaces the static template used for every later re-added taxi marker.
     */
    public void setMoTaxista(MarkerOptions markerOptions) {
        moTaxista = markerOptions;
    }

    public FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }

    public GoogleMap getmMap() {
        return mMap;
    }

    public Location getMLastLocation() {
        return mLastLocation;
    }

    public DrawerLayout getNavDrawerLayout() {
        return navDrawerLayout;
    }
    /*endregion*/
}
