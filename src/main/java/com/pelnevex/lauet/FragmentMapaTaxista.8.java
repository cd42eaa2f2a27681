package com.pelnevex.lauet;

import android.app.ProgressDialog;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;
import java.util.HashMap;

import modelo.DataBaseLocal;
import modelo.Factura;
import modelo.MontoTarifario;
import modelo.Solicitud;
import modelo.TarifaAdicional;

import servicio.FirebaseServicioTaxista;

public class FragmentMapaTaxista extends Fragment {

    private ProgressDialog progressDialogPago;

    private TextView txtFacturado, txtDescontado, txtMonto, txtMontoTotal, txtTiempoRecorrido, txtKmRecorrido, txtParadaRecorrida;
    private Button btnConfirmar, btnEstado, btnParada;
    private ImageView btnTarjeta , btnEfectivo;

    private AsyntaskTiempoTarifario asyntaskTiempoTarifario;

    private double kmInt;
    private String tiempoEnServicio;
    private long cantidadParada;
    private float descuento, montoAdicionales;
    private String keyFactura;

    private MontoTarifario montoTarifario;


     private DatabaseReference mDatabaseFactura, mDatabaseParada;

     private ValueEventListener childEventListenerFactura;


    private HomePrincipalTaxista homePrincipalTaxista;
    private HashMap<String, Object> hpFactura;

    private double calculo;
    private Factura factura;
    private TextView punto2, punto3, punto4, linea2, linea3, linea4;
    private ImageView carrito4, carrito3, carrito2, carrito1;

    private ArrayList<TarifaAdicional> tarifaAdicionales;

    private DataBaseLocal dataBaseLocal;


    private int estadoTaxista;
    private String empresa;

    private Solicitud solicitud;

    /**
     * Looks up the tariff for vehicle type 1 from the rounded distance, writes the invoice under
     * factura/empresa, and watches its payment method. It tells the client state 6 and resets the
     * trip controls. descontar is subtracted from the billed amount.
     */
    private void aplicarFacturacion(float km, final float descontar, final String tiempo){
        // Rounds the distance to one decimal before it is used anywhere. The comma is replaced
        // because in locales with a decimal comma String.format gives "3,5", which
        // Double.parseDouble rejects. For example 3.46 becomes 3.5.
        kmInt = Double.parseDouble(String.format("%.1f", km).replace(",", "."));

        FirebaseServicioTaxista.getNetworkDatabase().getReference("tarifario").orderByChild("tipoDeVehiculo").equalTo(1.0).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot dataTarifario : dataSnapshot.getChildren()){
                    montoTarifario = dataTarifario.getValue(MontoTarifario.class);
                    // Both ends of the range are inclusive. If no row covers the distance, nothing
                    // is written and the screen is not updated.
                    if(kmInt >= montoTarifario.getKmDesde() && kmInt <= montoTarifario.getKmHasta()){
                        if(montoTarifario.getTipoDeVehiculo() == 1){
                            try {
                                float base = (float) montoTarifario.getBase();
                                float standar = (float) montoTarifario.getStandar();
                                //CALCULADO DEL MONTO TOTAL FACTURADO
                                calculo = (float) kmInt * standar + (float) kmInt * montoTarifario.getTiempo1() * montoTarifario.getTiempo2() + base;

                                // Rounds to two decimals and then to the nearest whole number, so
                                // 65.5 becomes 66. The comma replacement has the same locale
                                // reason as above.
                                calculo = Float.valueOf(String.format("%.2f", calculo).replace(",", "."));
                                calculo = Math.round(calculo);

                                // The minimum is applied before the additional fees, so those fees
                                // always go on top of the floor.
                                if(calculo < montoTarifario.getBaseMinima()){
                                    calculo = montoTarifario.getBaseMinima();
                                }

                                hpFactura = new HashMap<>();
                                hpFactura.put("solicitud_key", HomePrincipalTaxista.getIdSolicitud());
                                hpFactura.put("descuento", descuento);
                                // The database server replaces this marker with its own time when
                                // the write is applied.
                                hpFactura.put("fecha", ServerValue.TIMESTAMP);
                                hpFactura.put("metodo", 2);
                                hpFactura.put("estatus", 1);
                                hpFactura.put("km", kmInt);
                                hpFactura.put("duracion", tiempoEnServicio);
                                // Placeholder only; it is overwritten with the real stop count
                                // once the paradas node has been read.
                                hpFactura.put("parada", 0);

                                // Reset on every call so fees from an earlier invoice are not
                                // added twice.
                                montoAdicionales = 0;

                                try {
                                    // If opening or reading the local database fails, the error is
                                    // swallowed and tarifaAdicionales keeps whatever it held
                                    // before.
                                    dataBaseLocal = new DataBaseLocal(homePrincipalTaxista);
                                    dataBaseLocal.abrir();

                                    tarifaAdicionales = dataBaseLocal.getTarifaAdicionales();

                                }  catch (Exception e){
                                } finally {
                                    // The inner catch keeps a failing close from escaping the
                                    // finally block.
                                    try {
                                        dataBaseLocal.cerrar();
                                    } catch (Exception e){
                                    }
                                }

                                // With no fees, or a null list, tarifaAdicional is stored as 0
                                // instead of a list and the amount is unchanged.
                                if(tarifaAdicionales != null && tarifaAdicionales.size() > 0){
                                    hpFactura.put("tarifaAdicional" , tarifaAdicionales);

                                    for(TarifaAdicional tarifaAdicional : tarifaAdicionales){
                                        montoAdicionales += tarifaAdicional.getMonto();
                                    }

                                    // Added after rounding, so fractional fee amounts can make
                                    // calculo fractional again. Every later use passes it through
                                    // Math.round.
                                    calculo += montoAdicionales;
                                }
                                else {
                                    hpFactura.put("tarifaAdicional" , 0);
                                }


                                // With no recorded route, the single point of the request is
                                // stored instead.
                                if(homePrincipalTaxista.getCoordenasRecorrido() == null){
                                    hpFactura.put("recorrido" , new LatLng(solicitud.getLat(), solicitud.getLng()));
                                }
                                else {
                                    hpFactura.put("recorrido", homePrincipalTaxista.getCoordenasRecorrido());
                                }

                                cantidadParada = 0;
                                // The path is paradas/empresa/request id, so empresa and the
                                // request id must be set before this runs.
                                mDatabaseParada = FirebaseDatabase.getInstance().getReference("paradas").child(empresa).child(HomePrincipalTaxista.getIdSolicitud());
                                mDatabaseParada.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The number of children under the request's node is taken
                                        // as the number of stops; a missing node counts as 0.
                                        cantidadParada = dataSnapshot.getChildrenCount();
                                        hpFactura.put("parada" , cantidadParada);
                                        // Multiplying the stop count by 0L means stops never
                                        // change the amount; the count is only recorded.
                                        // Math.round on the double gives a long, so facturado is
                                        // stored as a whole number.
                                        hpFactura.put("facturado" , Math.round(calculo) + (cantidadParada * 0L));

                                        // A discount larger than the billed amount gives a total
                                        // of 0.0 instead of a negative value. Otherwise 66 billed
                                        // with 10 off stores 56.0.
                                        if(descontar > Math.round(calculo) + (cantidadParada * 0L)){
                                            hpFactura.put("montoTotal" , 0.0d);
                                        } else {
                                            hpFactura.put("montoTotal" , Math.round(calculo) + (cantidadParada * 0L) - descontar);
                                        }



                                        mDatabaseFactura = FirebaseDatabase.getInstance().getReference("factura").child(empresa);
                                        // push() creates a new unique key on the client, so every
                                        // call writes a separate invoice.
                                        keyFactura = mDatabaseFactura.push().getKey();

                                        mDatabaseFactura.child(keyFactura)
                                                .setValue(hpFactura)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        // The payment-method listener and the move to state
                                                        // 6 only happen after a successful write. A failed
                                                        // write does neither.
                                                        if(task.isSuccessful()){

                                                            // ESCUCHADOR QUE DETECTA CUAL ES EL METODO DE PAGO
                                                            childEventListenerFactura = mDatabaseFactura.child(keyFactura).addValueEventListener(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                    factura = dataSnapshot.getValue(Factura.class);
                                                                    // METODO DE PAGO
                                                                    if(factura != null && factura.getMetodo() == 1){
                                                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // getResources() throws when the fragment is no
                                                                                // longer attached, and the catch drops that so a
                                                                                // late callback cannot crash.
                                                                                try {
                                                                                    // setBackground exists only from API 16, so older
                                                                                    // versions use setBackgroundDrawable.
                                                                                    if (android.os.Build.VERSION.SDK_INT < 16) {
                                                                                        btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                        btnEfectivo.setBackgroundDrawable(null);
                                                                                    } else {
                                                                                        btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                        btnEfectivo.setBackground(null);
                                                                                    }
                                                                                } catch (Exception exp){
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                    else {
                                                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    if (android.os.Build.VERSION.SDK_INT < 16) {
                                                                                        btnTarjeta.setBackgroundDrawable(null);
                                                                                        btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                    } else {
                                                                                        btnTarjeta.setBackground(null);
                                                                                        btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                    }
                                                                                } catch (Exception exp){
                                                                                }
                                                                            }
                                                                        });
                                                                    }

                                                                }

                                                                @Override
                                                                public void onCancelled(DatabaseError databaseError) {

                                                                }
                                                            });


                                                            //PASAR AL ESTADO 6
                                                            FirebaseServicioTaxista.enviarEstadoAlCliente(6);
                                                        }
                                                    }
                                                });


                                        // This is queued right after setValue starts, without
                                        // waiting for the write to finish. The screen updates even
                                        // if the write later fails.
                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //CAMBIAR ESTADO DENUEVO
                                                estadoTaxista = 1;
                                                btnEstado.setText("Estoy aqui");
                                                btnParada.setText("Parada");
                                                try {
                                                    //SELECCIONAR COLORES
                                                    linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    carrito1.setVisibility(View.VISIBLE);
                                                    carrito2.setVisibility(View.INVISIBLE);
                                                    carrito3.setVisibility(View.INVISIBLE);
                                                    carrito4.setVisibility(View.INVISIBLE);
                                                    if (android.os.Build.VERSION.SDK_INT < 16) {
                                                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                    } else {
                                                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                    }
                                                }
                                                catch (Exception e){
                                                }

                                                // The dialog may never have been created, so it is
                                                // only dismissed when present.
                                                if(progressDialogPago != null){
                                                    progressDialogPago.dismiss();
                                                }

                                                txtKmRecorrido.setText(String.valueOf(kmInt));
                                                txtTiempoRecorrido.setText(tiempoEnServicio);
                                                txtFacturado.setText(String.valueOf(Math.round(calculo) + (cantidadParada * 0L)));
                                                txtDescontado.setText(String.valueOf(descontar));
                                                txtMonto.setText(String.valueOf(Math.round(calculo) + (cantidadParada * 0L) - descontar));
                                                txtMontoTotal.setText(String.valueOf(Math.round(calculo) + (cantidadParada * 0L) - descontar));
                                                txtParadaRecorrida.setText(String.valueOf(cantidadParada));
                                                btnEstado.setEnabled(true);
                                                btnConfirmar.setEnabled(true);

                                                try {
                                                    // Setting the reference to null makes later calls
                                                    // skip this block.
                                                    if(asyntaskTiempoTarifario != null){
                                                        asyntaskTiempoTarifario.setCorrer(false);
                                                        asyntaskTiempoTarifario.cancel(true);
                                                        asyntaskTiempoTarifario = null;
                                                    }
                                                }
                                                catch (Exception e){
                                                }
                                            }
                                        });

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                            } catch (Exception e){
                            }
                            // Stops at the first matching tariff row, even if its calculation
                            // threw inside the try.
                            break;
                        }
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}
