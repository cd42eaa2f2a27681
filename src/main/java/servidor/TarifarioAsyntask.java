/*
 * Computes the road distance between two points for the taxi fare meter. doInBackground builds a
 * Directions query from the Distancia passed to the constructor and reads the HTTP body line by
 * line. It then takes the first leg of the first route and hands that leg's distance, converted
 * from meters to kilometers, to the taxi map fragment's tarifarioKMyDistancia. All of the request,
 * parsing and error handling happens in doInBackground, and errors are only logged. The setters
 * and getters store view and map references and two display values for callers.
 */
package servidor;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelnevex.lauet.FragmentMapaCliente;
import com.pelnevex.lauet.HomePrincipalTaxista;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import modelo.Distancia;
import modelo.ListaLatLgn;
import modelo.Ruta;

import org.json.JSONArray;
import org.json.JSONObject;
import control.Parametros;

/**
 * Asks the Google Directions API for a route between the two points of the given Distancia on a
 * background thread and passes the route's distance in km to the taxi map's tarifario. No
 * result reaches onPostExecute.
 */
public class TarifarioAsyntask extends AsyncTask<Void, Void, Void> {

    /**
     * Sets every numeric result to zero and km to an empty string, so a request that fails leaves
     * these defaults in place.
     */
    public TarifarioAsyntask(Distancia distancia) {
        this.distancia = distancia;
        km = "";
        kmInt = 0;
        total = 0;
        txtIntKm = 0;
        txtStringTiempo = null;
    }

    private URL url;
    // abrimos la conexión
    private HttpURLConnection con;
    // url completa de la petición
    private String parametros;
    private OutputStream os;
    private int responseCode;
    // método para leer la respues del servidor y obtener un objeto BufferedReader.
    private BufferedReader in;
    private String inputLine, stateResp;
    private StringBuffer response;
    private JSONObject jsonObjectServer, jsonObjectBounds, jsonObjectStep, jsonObjectStepStep, jsonPolyLine, jsonObjectDistancia, jsonObjectDuracion, jsonObjectOrigen, jsonObjectDestino;
    private JSONArray jsonArrayRouter, jsonArrayLegs, jsonArrayStep;
    private ArrayList<Ruta> rutas;
    private String  duracion;
    private final String dir = Parametros.getUrlMapas() + "/maps/api/directions/json?",
            keyApi = "YOUR_API_KEY";
    private Distancia distancia;
    private ListaLatLgn listaLatLgn;

    private GoogleMap mMap;
    private PolylineOptions polylineOptions;
    private Polyline polyline;

    private int index = 0, len;
    private int lat = 0, lng = 0;
    private String km;
    private int kmInt;
    private TextView txtKm, txtMonto, txtMontoTotal,
            txtFacturado, txtTiempoRecorrido;
    private Activity main;
    private FragmentMapaCliente fragmentMapaCliente;
    private double total;
    private int txtIntKm;
    private String txtStringTiempo;
    private JSONObject objectTarifario,respuesta;
    private float calcularTarifa;
    private float totalTemp;
    private double calculo;
    private DecimalFormat df;
    private HomePrincipalTaxista homePrincipalTaxista;


    @Override
    protected Void doInBackground(Void... params) {
        // Builds the GET query on the maps base URL from Parametros: origin and destination are
        // each a lat,lng pair taken from the Distancia, followed by metric units and the API key.
        parametros = dir + "origin=" + distancia.getLatHasta() + "," + distancia.getLngHasta() + "&destination=" + distancia.getLatDesde() + "," + distancia.getLngDesde() + "&sensor=false&units=metric&key=" + keyApi;
        try {
            // url de donde queremos obtener información
            url = new URL(parametros);

            // Opening the connection does not send anything yet; the request is actually made when
            // getResponseCode is called below.
            con = (HttpURLConnection) url.openConnection();
            // establecemos el método de envío
            con.setRequestMethod("GET");

            rutas = new ArrayList<>();
            //el codigo sera el estado de la respuesta, 200 es correcto

            responseCode = con.getResponseCode();
            //comprobamos el estado de la respuesta
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // obtenemos la respuesta del servidor
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                // Only reached on HTTP 200; any other status skips all parsing, logs nothing and
                // never calls the tarifario. Lines are appended without their separators, which is
                // harmless because whitespace between JSON tokens carries no meaning.
                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    // vamos agregando la respuesta
                    response.append(inputLine);
                }
                //se cierra la respuesta
                in.close();

                stateResp = response.toString();

                jsonObjectServer = new JSONObject(stateResp);
                jsonArrayRouter = jsonObjectServer.getJSONArray("routes");
                // getJSONObject(0) throws JSONException when routes is empty, as in a response
                // where no route was found; the outer catch then logs it and the tarifario is
                // never called.
                jsonObjectBounds = jsonArrayRouter.getJSONObject(0);
                jsonArrayLegs = jsonObjectBounds.getJSONArray("legs");
                jsonObjectStep = jsonArrayLegs.getJSONObject(0);
                jsonObjectOrigen = jsonObjectStep.getJSONObject("start_location");
                jsonObjectDestino = jsonObjectStep.getJSONObject("end_location");
                jsonArrayStep = jsonObjectStep.getJSONArray("steps");

                // Only the first leg is read, and that leg covers the whole trip because the query
                // has no waypoints.
                jsonObjectDistancia = jsonObjectStep.getJSONObject("distance");
                jsonObjectDuracion = jsonObjectStep.getJSONObject("duration");
                jsonPolyLine = jsonObjectBounds.getJSONObject("overview_polyline");

                km = jsonObjectDistancia.getString("text");
                // value is the distance in meters as an integer, while text holds the readable
                // form that goes into km.
                kmInt = jsonObjectDistancia.getInt("value");

                // obtiene la duración como texto
                duracion = jsonObjectDuracion.getString("text");

                // se lanza el tarifario con la distancia en km
                try {
                    // Dividing by 1000f keeps the fraction: 5230 meters becomes 5.23 km, whereas
                    // integer division would give 5. This inner catch logs a failure in the fare
                    // calculation under its own tag, apart from request errors.
                    HomePrincipalTaxista.getFragmentMapaTaxista().tarifarioKMyDistancia(kmInt / 1000f);
                } catch (Exception erro) {
                    Log.e("TarifaERRorAServicio", "" + erro.getMessage());
                }
            }
        } catch (Exception e) {
            // Catches malformed URLs, I/O failures and JSON errors; the message is logged and
            // doInBackground still returns null.
            Log.e("Respuesta", "" + e.getMessage());
        }

        return null;
    }

    /**
     * Scratch fields for decodePoly, kept across loop iterations as fields instead of locals.
     */
    private int b, shift, result, dlat, dlng;
    private ArrayList poly;
    private LatLng position;

    // decodifica una polilínea codificada de Google y agrega los puntos al listado
    private void decodePoly(String encoded) {

        // Each point is stored as two variable-length signed values. Subtracting 63 from each
        // character gives 5 data bits plus a continuation bit 0x20, and the 5-bit groups are read
        // least significant first.
        poly = new ArrayList();
        len = encoded.length();

        while (index < len) {
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Undoes the zigzag sign encoding: an odd result is negative, so 3 becomes ~1 = -2,
            // while an even 4 becomes 2.
            dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Each decoded value is a delta from the previous point, so lat and lng accumulate
            // across the loop.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Coordinates were encoded as integers scaled by 1e5, so 1234567 gives 12.34567
            // degrees.
            position = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            listaLatLgn.getListado().add(position);
        }
    }

    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    public void setPolylineOptions(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public void setMain(Activity main) {
        this.main = main;
    }

    public void setTxtKm(TextView txtKm) {
        this.txtKm = txtKm;
    }

    public void setTxtMonto(TextView txtMonto) {
        this.txtMonto = txtMonto;
    }

    /**
     * Returns 0 unless setTxtIntKm was called, since the constructor sets it to 0 and
     * doInBackground never writes it.
     */
    public int getTxtIntKm() {
        return txtIntKm;
    }

    public void setTxtIntKm(int txtIntKm) {
        this.txtIntKm = txtIntKm;
    }

    public String getTxtStringTiempo() {
        return txtStringTiempo;
    }

    public void setTxtStringTiempo(String txtStringTiempo) {
        this.txtStringTiempo = txtStringTiempo;
    }

    public void setTxtMontoTotal(TextView txtMontoTotal) {
        this.txtMontoTotal = txtMontoTotal;
    }

    public void setTxtFacturado(TextView txtFacturado) {
        this.txtFacturado = txtFacturado;
    }

    public void setTxtTiempoRecorrido(TextView txtTiempoRecorrido) {
        this.txtTiempoRecorrido = txtTiempoRecorrido;
    }

    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        this.homePrincipalTaxista = homePrincipalTaxista;
    }
}
