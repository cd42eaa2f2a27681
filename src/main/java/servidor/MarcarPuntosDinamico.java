/*
 * Requests a route from the Distancia's Desde point to its Hasta point from the directions
 * service, with Spanish text, and draws it on a GoogleMap. doInBackground reads the first route's
 * first leg, records the leg and each of its steps as Ruta entries, and decodes the overview
 * polyline through decodePoly into listaLatLgn, using the index, lat and lng fields as cursor and
 * running totals. It then posts a Runnable to main's UI thread that swaps the old polyline for a
 * new one and fills the optional views. setMain and setmMap must be called before execute.
 */
package servidor;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelnevex.lauet.FragmentMapaCliente;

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

/** AQUI CALCULO LA DISTANCIA DE LA RUTA Y HAGO EL TRAZADO */
public class MarcarPuntosDinamico extends AsyncTask<Void,Void,Void>{

    /** ATRIBUTOS */
    private StringBuffer response;
    private int responseCode;
    private Distancia distancia;
    private FragmentMapaCliente fragmentMapaCliente;

    private URL url;
    private BufferedReader in;
    private String inputLine;
    private HttpURLConnection con;
    private OutputStream os;
    private String parametros;
    private JSONObject respuesta,objectTarifario;
    private String stateResp;
    private String tiempo;

    private final String dir = Parametros.getUrlMapas() + "/maps/api/directions/json?";
    private final String keyApi = "YOUR_GOOGLE_MAPS_API_KEY";

    private float totalTemp;

    private ArrayList<Ruta> rutas;

    private ListaLatLgn listaLatLgn;

    /**
     * Leg distance in metres; km and kmInt both receive the same value and feed different outputs
     * in the Runnable.
     */
    private int km;

    private int kmInt;

    private DecimalFormat df;

    private GoogleMap mMap;

    /**
     * Line currently on the map; one handed in through setPolyline is removed before the new route
     * is drawn.
     */
    private Polyline polyline;

    private PolylineOptions polylineOptions;

    private JSONObject jsonObjectServer,jsonObjectStep,jsonObjectOrigen,jsonObjectDestino,
            jsonObjectDistancia,jsonObjectDuracion,jsonObjectBounds,jsonObjectStepStep,
            jsonPolyLine;

    private JSONArray jsonArrayRouter,jsonArrayLegs;
    private JSONArray jsonArrayStep;

    private int index = 0, len , lat = 0, lng = 0 , shift , result, chunk, dlat, dlng ;
    private LatLng position; private ArrayList poly;

    private double total;

    private Activity main;

    private TextView txtKm,txtTiempo;
    /**
     * These fields are filled only when the caller opts in: txtIntKm must be non-zero and
     * txtStringTiempo non-null before execute, and the Runnable then overwrites them with the
     * metres and the duration text for the getters.
     */
    private int txtIntKm ;
    private String txtStringTiempo;
    private TextView txtDireccionDestino;

    private String destino;

    public MarcarPuntosDinamico(Distancia distancia) {
        this.distancia = distancia;

        km = 0;
        tiempo = "";
        total = 0;
        txtIntKm = 0;
        txtStringTiempo = null;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // The origin is the Desde pair and the destination the Hasta pair; language=es asks for
        // Spanish distance, duration and end_address text.
        parametros = dir+
                "origin="+distancia.getLatDesde()+","+distancia.getLngDesde()+"&"+
                "destination="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&"
                +"sensor=false&units=metric&key="+keyApi+"&language=es";

        try {

            url = new URL(parametros);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            rutas = new ArrayList<>();

            responseCode = con.getResponseCode();

            // A non-200 status ends the task without drawing or logging.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {

                    response.append(inputLine);

                }
                in.close();

                stateResp = response.toString();

                jsonObjectServer = new JSONObject(stateResp);

                jsonArrayRouter = jsonObjectServer.getJSONArray("routes");

                jsonObjectBounds = jsonArrayRouter.getJSONObject(0);

                jsonArrayLegs = jsonObjectBounds.getJSONArray("legs");

                jsonObjectStep = jsonArrayLegs.getJSONObject(0);

                jsonObjectOrigen = jsonObjectStep.getJSONObject("start_location");

                jsonObjectDestino = jsonObjectStep.getJSONObject("end_location");

                jsonArrayStep = jsonObjectStep.getJSONArray("steps");

                jsonObjectDistancia = jsonObjectStep.getJSONObject("distance");

                jsonObjectDuracion = jsonObjectStep.getJSONObject("duration");

                jsonPolyLine = jsonObjectBounds.getJSONObject("overview_polyline");

                kmInt = jsonObjectDistancia.getInt("value");

                km = jsonObjectDistancia.getInt("value");

                tiempo = jsonObjectDuracion.getString("text");

                // Formatted address of the leg's end, used to fill the destination view.
                destino = jsonObjectStep.getString("end_address");

                // The first entry summarises the whole leg; the loop adds one per step, giving the
                // step count plus one entries.
                rutas.add(new Ruta(jsonObjectDistancia.getString("text"),jsonObjectDuracion.getString("text"),new double[]{distancia.getLatDesde(),distancia.getLngDesde()},new double[]{distancia.getLatHasta(),distancia.getLngHasta()}));

                listaLatLgn = new ListaLatLgn(new ArrayList<LatLng>());

                for (int i = 0 ; i < jsonArrayStep.length(); i++){

                    jsonObjectStepStep = jsonArrayStep.getJSONObject(i);

                    jsonObjectOrigen = jsonObjectStepStep.getJSONObject("start_location");

                    jsonObjectDestino = jsonObjectStepStep.getJSONObject("end_location");

                    jsonObjectDistancia = jsonObjectStepStep.getJSONObject("distance");

                    jsonObjectDuracion = jsonObjectStepStep.getJSONObject("duration");

                    rutas.add(new Ruta(jsonObjectDistancia.getString("text"),jsonObjectDuracion.getString("text"),new double[]{jsonObjectOrigen.getDouble("lat"),jsonObjectOrigen.getDouble("lng")},new double[]{jsonObjectDestino.getDouble("lat"),jsonObjectDestino.getDouble("lng")}));

                }

                //HACER EL PATH EN EL MAPA DE LAS COORDENADAS RECIBIDAS
                decodePoly(jsonPolyLine.getString("points"));

                // Map and view calls must run on the UI thread; if main is unset, the
                // NullPointerException is caught and logged by the outer catch.
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try{

                            // Removing first keeps a single route line on the map when the
                            // previous Polyline was handed in.
                            if (polyline != null)
                            polyline.remove();

                            polylineOptions = new PolylineOptions();
                            polylineOptions.addAll(listaLatLgn.getListado());
                            polylineOptions.width(5);
                            polylineOptions.color(Color.BLACK);
                            // Geodesic makes each segment follow the earth's curve; the width is
                            // in screen pixels.
                            polylineOptions.geodesic(true);

                            // The new line is kept in the field so a later remove targets it.
                            polyline = mMap.addPolyline(polylineOptions);

                            // Example: 12345 m formats as "12.3" (or "12,3" in a decimal-comma
                            // locale, turned into a dot), parses to 12.3f and shows "12.3 Km".
                            if (txtKm != null)
                            txtKm.setText(Float.valueOf(String.format("%.1f", (kmInt / 1000f)).replace(",",".")) + " Km");

                            if (txtTiempo != null)
                            txtTiempo.setText(tiempo);

                            // It is only overwritten when already non-zero, so a caller that left
                            // it at 0 keeps 0.
                            if (txtIntKm != 0)
                                txtIntKm = km;

                            if (txtStringTiempo != null)
                                txtStringTiempo = tiempo;

                            // The destination is filled only while the view is empty, so any text
                            // already there is kept.
                            if (txtDireccionDestino != null && txtDireccionDestino.getText().toString().equals("")){

                                // Keeps the address up to its last comma, trimmed; an address with
                                // no comma makes substring throw, and the error is caught and
                                // logged as ErrorRuta.
                                txtDireccionDestino.setText(destino.substring(0,destino.lastIndexOf(",")).trim());

                            }

                        }catch (Exception e){
                            Log.e("ErrorRuta",""+e.getMessage());
                        }

                    }
                });

            }

        } catch (Exception e){
            Log.e("Respuesta",""+e.getMessage());
        }

        return null;
    }

    /**
     * Decodes the encoded polyline format: chunks are character codes minus 63 holding five bits
     * each, 0x20 is the continuation bit, the low bit is the sign, and values are differences
     * scaled by 1e5.
     */
    private void decodePoly(String encoded) {

        poly = new ArrayList();
        len = encoded.length();

        while (index < len) {
            shift = 0;
            result = 0;
            do {
                chunk = encoded.charAt(index++) - 63;
                result |= (chunk & 0x1f) << shift;
                shift += 5;
            } while (chunk >= 0x20);
            // Example: result 5 is odd, giving ~2 = -3; result 6 gives +3.
            dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                chunk = encoded.charAt(index++) - 63;
                result |= (chunk & 0x1f) << shift;
                shift += 5;
            } while (chunk >= 0x20);
            dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // The running totals divided by 1e5 give degrees, so -5812345 becomes -58.12345.
            position = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));//LatLng
            listaLatLgn.getListado().add(position);
        }

    }

    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    public void setPolylineOptions(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }

    /**
     * Previous route line to remove on the next draw; it may be null when nothing has been drawn
     * yet.
     */
    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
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

    public void setTxtDireccionDestino(TextView txtDireccionDestino) {
        this.txtDireccionDestino = txtDireccionDestino;
    }
}
