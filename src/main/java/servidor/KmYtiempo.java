/*
 * Asks the distance matrix service for the distance and duration between the two points of a
 * Distancia, then derives an estimated fare from the distance. The request runs in doInBackground,
 * and the caller chooses a mode with setCompararDistancia before execute. In the default mode the
 * km, duration and rounded fare are written on the UI thread to whichever TextViews were set, and
 * the km and duration are also stored in Parametros. In the comparing mode the km and duration go
 * to FirebaseServicioTaxista.mostrarServicio instead, and any exception sends it 0.7 with a null
 * duration.
 */
package servidor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.pelnevex.lauet.FragmentMapaCliente;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import modelo.Distancia;

import org.json.JSONArray;
import org.json.JSONObject;

import servicio.FirebaseServicioTaxista;

public class KmYtiempo extends AsyncTask<Void,Void,Void>{

    /** ATRIBUTOS */
    private StringBuffer response;
    private int responseCode;
    /**
     * Source of the coordinates: its Hasta pair is sent as origin and its Desde pair as
     * destination.
     */
    private Distancia distancia;
    private FragmentMapaCliente fragmentMapaCliente;
    private URL url;

    private BufferedReader in;
    private String inputLine;
    private HttpURLConnection con;
    private OutputStream os;
    private String parametros;
    private JSONObject resultado,jsonObjectRow;
    private JSONArray jsonArrayElementos;
    private String stateResp,tiempo;
    private JSONObject jsonObjectServer;
    private double total;
    private JSONArray jsonArrayRows;

    private int kmInt;
    private float calcularTarifa;
    private Activity main;

    private final String dir = Parametros.getUrlMapas() + "/maps/api/distancematrix/json?";
    private final String keyApi = "YOUR_GOOGLE_MAPS_API_KEY";

    private DecimalFormat df;

    private TextView txtKm,txtTiempo,txtMontoEstimado;

    /**
     * False selects on-screen display and true selects the FirebaseServicioTaxista call;
     * doInBackground reads it once, so it must be set before execute.
     */
    private boolean compararDistancia;

    public KmYtiempo(Distancia distancia) {
        this.distancia = distancia;

        tiempo = "";
        total = 0;
        compararDistancia = false;
    }

    @SuppressLint("NewApi")
    @Override
    protected Void doInBackground(Void... params) {

        parametros = dir+
                "origins="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&"+
                "destinations="+distancia.getLatDesde()+","+distancia.getLngDesde()+"&"
                +"sensor=false&units=metric&key="+keyApi;

        try {

            url = new URL(parametros);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            responseCode = con.getResponseCode();

            // Any other status leaves every view and Parametros untouched and calls nothing else.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {

                    response.append(inputLine);

                }
                in.close();

                stateResp = response.toString();

                jsonObjectServer = new JSONObject(stateResp);

                jsonArrayRows = jsonObjectServer.getJSONArray("rows");

                jsonObjectRow = jsonArrayRows.getJSONObject(0);

                jsonArrayElementos = jsonObjectRow.getJSONArray("elements");

                resultado = jsonArrayElementos.getJSONObject(0);

                // Only the first row and its first element are read, matching one origin and one
                // destination; the distance value is in metres, while the duration is kept as the
                // service's own text.
                kmInt = resultado.getJSONObject("distance").getInt("value");
                tiempo = resultado.getJSONObject("duration").getString("text");

                df = new DecimalFormat("#.#");

                //Tarifa estimada: 15 por km mas una base de 70
                calcularTarifa = kmInt/1000f * 15f;

                // Example: 12345 m gives 12.345 km times 15 = 185.175, plus 70 = 255.175, shown as
                // 255 after Math.round.
                total = calcularTarifa + 70;

                if (!compararDistancia){
                    // Views may only be touched on the UI thread; if main is unset, the
                    // NullPointerException here goes to the outer catch and ends in
                    // mostrarServicio(0.7f, null).
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            /** MOSTRAR RESULTADOS EN PANTALLA */
                            try{

                                if (txtKm != null){
                                    // The "#.#" pattern keeps at most one decimal, so 12345 m
                                    // shows as 12.3 Km.
                                    txtKm.setText(df.format(kmInt/1000f)+" Km");
                                    Parametros.setDistanciaDeServicio(df.format(kmInt/1000f)+" Km");
                                }

                                if (txtTiempo != null){
                                    txtTiempo.setText(tiempo);
                                    Parametros.setDuracionDeServicio(tiempo);
                                }

                                if (txtMontoEstimado != null){
                                    txtMontoEstimado.setText(String.valueOf(Math.round(total)));
                                }

                            }catch (Exception e){
                                Log.e("ErrorRuta", "" + e.getMessage());
                            }

                        }
                    });
                } else {
                    // The locale-formatted text is parsed back with Float.valueOf, so a decimal
                    // comma is turned into a dot first.
                    FirebaseServicioTaxista.mostrarServicio(Float.valueOf(df.format(kmInt/1000f).replace(",",".")),tiempo);
                }

            }

        } catch (Exception e){
            // Network, parsing and missing-field errors in either mode all end here, with a fixed
            // 0.7 in place of the km and no duration.
            FirebaseServicioTaxista.mostrarServicio(0.7f,null);
        }

        return null;
    }

    public void setMain(Activity main) {
        this.main = main;
    }

    public void setTxtKm(TextView txtKm) {
        this.txtKm = txtKm;
    }

    public void setTxtTiempo(TextView txtTiempo) {
        this.txtTiempo = txtTiempo;
    }

    public void setTxtMontoEstimado(TextView txtMontoEstimado) {
        this.txtMontoEstimado = txtMontoEstimado;
    }

    public boolean isCompararDistancia() {
        return compararDistancia;
    }

    public void setCompararDistancia(boolean compararDistancia) {
        this.compararDistancia = compararDistancia;
    }
}
