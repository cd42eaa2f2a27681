package com.pelnevex.lauet;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import control.Controles;
import control.Parametros;
import java.util.HashMap;
import java.util.Map;

import modelo.DataBaseLocal;

import org.json.JSONObject;

import servicio.FirebaseServicioTaxista;

public class FragmentMapaTaxista extends Fragment {
    private HomePrincipalTaxista homePrincipalTaxista;

    private Button btnAceptarAlerta;

    private TextView lblMensaje;

    private RelativeLayout lyout_nuevo_servicio;

    private View viewXmlAlerta;
    private Dialog dialogViewXmlAlerta;
    private Dialog dialogCerrarTarifa;


    private String msj;


    private DataBaseLocal db;

    private ProgressDialog progressDialogPago;
    private ProgressDialog progressDialogAceptar;

    private TextView lblContMsg;
    private int contadorMsj;
    private DatabaseReference dbSolicitud;
    private ValueEventListener valueEventListenerDbSolicitud;
    // deteccion de estado del taxista y control
    private int estadoTaxista;
    private Runnable runnableVerificacion;
    private Handler handlerVerificacion;
    private JSONObject jsonObjectEstadoChofer;
    private String tempKeyServicio;
    private String tempEmpresaServ;

    private HashMap<String, Object> actividades;

    private String empresa;
    private String tiempoEspera;

    /**
     * Asks the server whether the driver may take request keySolicitud of company
     * empresa_solicitud. estatus 1 goes on to aceptarSolicitud. estatus 2 shows the server message
     * and, on Aceptar, calls restaurarSolicitud. Any other value shows the message and, on
     * Aceptar, resets the panel, calls listaNegra and waits for a new service.
     */
    private void verificarStatus(final String keySolicitud, final String empresa_solicitud) {
        try {
            Controles.ssl();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Parametros.getUrlFijo() + "/cnsulta_chferxs.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectEstadoChofer = new JSONObject(response);
                                if (jsonObjectEstadoChofer.getInt("estatus") == 1) {
                                    aceptarSolicitud();
                                } else if(jsonObjectEstadoChofer.getInt("estatus") == 2) {
                                    msj = jsonObjectEstadoChofer.getString("msj");
                                    // The key and company are kept in fields because the button
                                    // handler reads them at click time. A later status 2 response
                                    // that arrives before the click replaces them.
                                    tempKeyServicio = jsonObjectEstadoChofer.getString("servicio_key");
                                    tempEmpresaServ = jsonObjectEstadoChofer.getString("empresa");
                                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only one alert is shown at a time. While one is
                                            // open, a later response's message is not shown.
                                            // onDismiss clears the field so the next response can
                                            // show its own.
                                            if (dialogViewXmlAlerta == null) {
                                                viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                lblMensaje.setText(msj);
                                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                btnAceptarAlerta.setText("Aceptar");
                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // The listener is removed before the references are
                                                        // cleared, so the request node stops delivering
                                                        // updates here.
                                                        if(dbSolicitud != null && valueEventListenerDbSolicitud != null) {
                                                            dbSolicitud.removeEventListener(valueEventListenerDbSolicitud);
                                                            dbSolicitud = null;
                                                            valueEventListenerDbSolicitud = null;
                                                        }

                                                        // detenemos la la aceptacion por un estado en concreto
                                                        try {

                                                            if (progressDialogAceptar != null && progressDialogAceptar.isShowing())
                                                                progressDialogAceptar.dismiss();

                                                            // Pending verification callbacks are removed before
                                                            // the handler is dropped. Clearing only the field
                                                            // would leave the runnable queued.
                                                            if (handlerVerificacion != null) {
                                                                handlerVerificacion.removeCallbacks(runnableVerificacion);
                                                                handlerVerificacion = null;
                                                                runnableVerificacion = null;
                                                            }
                                                        } catch (Exception ex) {
                                                        }

                                                        dialogViewXmlAlerta.dismiss();
                                                        FirebaseServicioTaxista.restaurarSolicitud(tempKeyServicio, tempEmpresaServ);
                                                        actividades = new HashMap<>();
                                                        actividades.put("estadoSolicitud", 2);
                                                        actividades.put("idSolicitud", tempKeyServicio);
                                                        actividades.put("fecha", ServerValue.TIMESTAMP);
                                                        actividades.put("empresa", tempEmpresaServ);
                                                        actividades.put("tipo", 2);
                                                        // The record goes under actividades, then the
                                                        // driver's company, then the driver id. The path
                                                        // uses the empresa field, while the record's own
                                                        // empresa entry is the request's company. fecha is
                                                        // ServerValue.TIMESTAMP, which Firebase fills with
                                                        // the server time.
                                                        FirebaseServicioTaxista.getNetworkDatabase().getReference("actividades").child(empresa).child(FirebaseServicioTaxista.getPerfil().getId()).updateChildren(actividades);

                                                    }
                                                });
                                                dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        dialogViewXmlAlerta = null;
                                                    }
                                                });
                                                dialogViewXmlAlerta.setCancelable(false);
                                                dialogViewXmlAlerta.show();
                                            }
                                        }
                                    });
                                } else {
                                    msj = jsonObjectEstadoChofer.getString("msj");
                                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // si existe un progressdialog mostrando finalizo
                                            if (progressDialogAceptar != null && progressDialogAceptar.isShowing()) {
                                                try {
                                                    progressDialogAceptar.dismiss();
                                                    setDefaultSolicitud(false);
                                                } catch (Exception ex) {
                                                }
                                            }
                                            if (dialogViewXmlAlerta == null) {
                                                viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                lblMensaje.setText(msj);
                                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                btnAceptarAlerta.setText("Aceptar");
                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialogViewXmlAlerta.dismiss();
                                                        setDefaultSolicitud(false);
                                                        FirebaseServicioTaxista.listaNegra();
                                                        // This path passes 20 to recibirNuevoServicio, while
                                                        // the offer timeout in TiempoNuevoServicio passes 0.
                                                        FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                    }
                                                });
                                                dialogViewXmlAlerta = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        dialogViewXmlAlerta = null;
                                                    }
                                                });
                                                dialogViewXmlAlerta.setCancelable(false);
                                                dialogViewXmlAlerta.show();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged. No dialog is closed and no state is reset.
                    Log.e("Aceptacion1", "" + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("uid", FirebaseServicioTaxista.getPerfil().getId());
                    params.put("emp", empresa);
                    params.put("servicio_key", keySolicitud);
                    params.put("emp_servicio", empresa_solicitud);
                    return params;
                }
            };
            Volley.newRequestQueue(homePrincipalTaxista).add(stringRequest);
        } catch (Exception ex) {
            Log.e("ErrorS", "" + ex.getMessage());
        }
    }

    /**
     * Adds contador to the message badge. The work is posted to the UI thread, so this may be
     * called from any thread.
     */
    public void contadorMensaje(final int contador) {
        try {
			homePrincipalTaxista.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A contador of 0 resets the badge to "0" instead of adding.
					if (contador == 0) {
						lblContMsg.setText("0");
					} else {
						try {
							// The label holds the running total, and "+" is stripped so "99+"
							// parses as 99. For example, "5" plus 3 shows "8", and "99+" plus 1
							// gives 100, shown as "99+". If the text does not parse, the label
							// stays unchanged.
							contadorMsj = Integer.parseInt(lblContMsg.getText().toString().replace("+", ""));
							contadorMsj = contadorMsj + contador;
							if (contadorMsj > 99)
								lblContMsg.setText("99+");
							else
								lblContMsg.setText("" + contadorMsj);
						} catch (Exception e) {}
					}
				}
			});
		}catch (Exception e){}
    }

    // Async nuevo servicio
    private class TiempoNuevoServicio extends AsyncTask<Void, Void, Void> {
        /**
         * tiempo counts finished 60 s waits, and clearing correr ends the loop after the current
         * sleep.
         */
        private int tiempo = 0;
        private boolean correr = true;

        public TiempoNuevoServicio() {}

        @Override
        protected Void doInBackground(Void... params) {
            // The loop body runs twice. The first pass only counts to 1 and sleeps 60 s, and the
            // second pass acts. So the offer times out about 60 s after execute. Calling
            // setTiempo(1) earlier makes the pass after the current sleep act.
            while (correr) {
                try {
                    if (tiempo == 1) {
                        correr = false;
                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                            public void run() {
                                // The offer is cleared only when the driver is still in state 1
                                // and the new-service panel is still visible. Otherwise the
                                // timeout does nothing.
                                if (estadoTaxista == 1 && lyout_nuevo_servicio.getVisibility() == View.VISIBLE) {
                                    setDefaultSolicitud(false);
                                    FirebaseServicioTaxista.recibirNuevoServicio(0);
                                }
                                // cancel(true) interrupts the pending 60 s sleep. The catch
                                // swallows it, and the loop ends because correr is already false.
                                cancel(true);
                            }
                        });
                    }
                    tiempo++;
                    Thread.sleep(60000);
                } catch (Exception ex) {}
            }
            return null;
        }

        protected void onCancelled() {
            if(getStatus() != Status.FINISHED){
                cancel(true);
            }
        }

        public int getTiempo() {
            return tiempo;
        }

        public void setTiempo(int tiempo) {
            this.tiempo = tiempo;
        }

        public boolean isCorrer() {
            return correr;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }
    }

    private class AsyntaskTiempoTarifario extends AsyncTask<Void, Void, Void>{
        /**
         * tiempo counts 5 s ticks and is changed only inside the runnable posted to the UI thread.
         */
        private int tiempo = 0;
        private boolean correr = true;

        public AsyntaskTiempoTarifario() {}

        @Override
        protected Void doInBackground(Void... voids) {
            while (correr){
                try {

                    // tiempo is incremented on the UI thread, once per 5 s tick. With posts at 0,
                    // 5, 10 and 15 s, the fourth one, about 15 s after start, reaches the alert.
                    // setCorrer(false) before then stops it.
                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tiempo++;
                            if(tiempo == 4){
								// The counter is reset and the loop stopped before the alert is
								// built, so one run shows the alert at most once.
								tiempo = 0;
								correr = false;
								try{
                                    // The alert appears only if a payment progress dialog exists
                                    // and no closing alert is open. onDismiss sets
                                    // dialogCerrarTarifa back to null.
                                    if(progressDialogPago != null && dialogCerrarTarifa == null) {
										progressDialogPago.dismiss();
										viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
										lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
										lblMensaje.setText("Ha ocurrido un inconveniente con su internet. Por favor verifique.");
										btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
										btnAceptarAlerta.setText("Aceptar");
										btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialogCerrarTarifa.dismiss();
												servicioFinalizado();
											}
										});

										dialogCerrarTarifa = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
										dialogCerrarTarifa.setContentView(viewXmlAlerta);
										dialogCerrarTarifa.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
										dialogCerrarTarifa.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
										dialogCerrarTarifa.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												dialogCerrarTarifa = null;
											}
										});
										dialogCerrarTarifa.setCancelable(false);
										dialogCerrarTarifa.show();
									}
								}catch (Exception e){}

                            }
                        }
                    });
                }catch (Exception ex){}
                try {
                    Thread.sleep(5000);
                } catch (Exception ex) {}
            }

            return null;
        }

        public void setCorrer(boolean correr){
            this.correr = correr;
        }

		@Override
		protected void onCancelled() {
			if(getStatus() != Status.FINISHED){
				cancel(true);
			}
		}

	}

	// Asyntask Tiempo transcurriddo en el parqueo
    private final class AsynTaskParada extends AsyncTask<Void, Void, Void> {
        private boolean correr = true;
        private int hora = 0;
        private int min = 0;
        private int seg = 0;
        private String tiempo;

        public AsynTaskParada() {}

        @Override
        protected Void doInBackground(Void... params) {
            while (correr) {
                seg++;
                // Seconds roll into minutes and minutes into hours on the same tick. For example,
                // 0:59:59 plus one second gives seg 60 and then min 60, ending as 1:00:00.
                if (seg == 60) {
                    min = min + 1;
                    seg = 0;
                }
                if (min == 60) {
                    min = 0;
                    hora = hora + 1;
                }
                tiempo = getString2(hora) + ":" + getString2(min) + ":" + getString2(seg);
                // The elapsed stop time is published only through the fragment's tiempoEspera
                // field. This task updates no view.
                tiempoEspera = tiempo;
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
            return null;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }

        /**
         * Setting hora, min and seg before execute starts the count from that time instead of from
         * zero.
         */
        public void setHora(int hora) {
            this.hora = hora;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setSeg(int seg) {
            this.seg = seg;
        }

    }

    // AsyncTask Tiempo del servicio
    private final class AsynTaskTiempoServicio extends AsyncTask<Void, Void, Void> {
        private boolean correr = true;
        private int hora = 0;
        private int min = 0;
        private int seg = 0;
        /**
         * Receives the elapsed service time once per second.
         */
        private TextView lblTiempoParada;
        private String tiempo;

        public AsynTaskTiempoServicio() {}

        @Override
        protected Void doInBackground(Void... params) {
            while (correr) {
                seg++;
                if (seg == 60) {
                    min = min + 1;
                    seg = 0;
                }
                if (min == 60) {
                    min = 0;
                    hora = hora + 1;
                }
                tiempo = getString2(hora) + ":" + getString2(min) + ":" + getString2(seg);
                // The posted runnable reads hora, min and seg when it runs, not when it is posted,
                // so the label and the stored value show the latest count. setLblTiempoParada must
                // be called before execute, since this line runs on the background thread.
                lblTiempoParada.post(new Runnable() {
                    @Override
                    public void run() {
                        lblTiempoParada.setText(getString2(hora) + ":" + getString2(min) + ":" + getString2(seg));
                        try{
                                // guardo el tiempo transcurrido
                                db = new DataBaseLocal(homePrincipalTaxista);
                                db.abrir();
                                db.insertarTiempo(getString2(hora) + ":" + getString2(min) + ":" + getString2(seg));

                        }catch (Exception ex){} finally {
                            try{
                                db.cerrar();
                            }catch (Exception e){}
                        }
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
            return null;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }

        public void setLblTiempoParada(TextView lblTiempoParada) {
            this.lblTiempoParada = lblTiempoParada;
        }

        public void setHora(int hora) {
            this.hora = hora;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setSeg(int seg) {
            this.seg = seg;
        }

        /**
         * Returns the last value built on the background thread, or null before the first tick.
         */
        public String getTiempo() {
            return tiempo;
        }

    }
}
