/*
 * Asks the directions service for a route between the two points of a Distancia and reports its
 * length and duration to HomePrincipalCliente. doInBackground reads the first route's first leg
 * and records that leg, then each of its steps, as Ruta entries. It then decodes the route's
 * overview polyline into a ListaLatLgn point list through decodePoly, which uses the index, lat
 * and lng fields as cursor and running totals. The leg distance, rounded to one decimal km, and
 * its duration text are then passed to setKm and setTiempo; a non-200 response does nothing and
 * any exception is only logged.
 */
package servidor;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelnevex.lauet.FragmentMapaCliente;
import com.pelnevex.lauet.HomePrincipalCliente;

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

/** AQUI CALCULO LA DISTANCIA Y EL TIEMPO DE LA RUTA */
public class MarcarPuntos extends AsyncTask<Void,Void,Void>{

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
    private String stateResp,tiempo;

    private final String dir = Parametros.getUrlMapas() + "/maps/api/directions/json?";
    private final String keyApi = "YOUR_GOOGLE_MAPS_API_KEY";

    private float totalTemp;

    private ArrayList<Ruta> rutas;

    private ListaLatLgn listaLatLgn;

    /**
     * Leg distance in metres, as given by the service's distance value.
     */
    private int km;
    /**
     * One-decimal km figure sent to HomePrincipalCliente; it keeps its last value if the
     * format-and-parse step fails.
     */
    private double kmToDoble;

    private JSONObject jsonObjectServer,jsonObjectStep,jsonObjectOrigen,jsonObjectDestino,
            jsonObjectDistancia,jsonObjectDuracion,jsonObjectBounds,jsonObjectStepStep,
            jsonPolyLine;

    private JSONArray jsonArrayRouter,jsonArrayLegs;
    private JSONArray jsonArrayStep;

    /**
     * Decoder state: index is the read position in the encoded string, and lat and lng are the
     * running totals in units of 1e-5 degree. They start at 0 only from these initialisers, and an
     * AsyncTask instance executes once, so each decode begins from zero.
     */
    private int index = 0, len , lat = 0, lng = 0 , shift , result, chunk, dlat, dlng ;
    private LatLng position; private ArrayList poly;

    private double total;

    private HomePrincipalCliente homePrincipalCliente;

    private TextView txtKm,txtTiempo;
    private DecimalFormat df;

    public MarcarPuntos(Distancia distancia) {
        this.distancia = distancia;

        km = 0;
        tiempo = "";
        total = 0;

        df = new DecimalFormat("#.#");
    }

    @Override
    protected Void doInBackground(Void... params) {

        // The request sends the Distancia's Hasta pair as origin and its Desde pair as
        // destination, in metric units.
        parametros = dir+
                "origin="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&"+
                "destination="+distancia.getLatDesde()+","+distancia.getLngDesde()+"&"
                +"sensor=false&units=metric&key="+ keyApi;

        try {

            url = new URL(parametros);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            rutas = new ArrayList<>();

            responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {

                    response.append(inputLine);

                }
                in.close();

                stateResp = response.toString();

                jsonObjectServer = new JSONObject(stateResp);

                // Only routes[0] and its legs[0] are read; an empty array throws and ends in the
                // log below.
                jsonArrayRouter = jsonObjectServer.getJSONArray("routes");

                jsonObjectBounds = jsonArrayRouter.getJSONObject(0);

                jsonArrayLegs = jsonObjectBounds.getJSONArray("legs");

                jsonObjectStep = jsonArrayLegs.getJSONObject(0);

                jsonObjectOrigen = jsonObjectStep.getJSONObject("start_location");

                jsonObjectDestino = jsonObjectStep.getJSONObject("end_location");

                jsonArrayStep = jsonObjectStep.getJSONArray("steps");

                jsonObjectDistancia = jsonObjectStep.getJSONObject("distance");

                jsonObjectDuracion = jsonObjectStep.getJSONObject("duration");

                // overview_polyline belongs to the route, not the leg, and carries the whole path
                // in encoded form.
                jsonPolyLine = jsonObjectBounds.getJSONObject("overview_polyline");

                km = jsonObjectDistancia.getInt("value");

                tiempo = jsonObjectDuracion.getString("text");

                // The first entry summarises the whole leg with the Distancia coordinates; the
                // loop below appends one entry per step, so the list holds the step count plus
                // one.
                rutas.add(new Ruta(jsonObjectDistancia.getString("text"),
                        jsonObjectDuracion.getString("text"),
                        new double[]{distancia.getLatDesde(),distancia.getLngDesde()},//start
                        new double[]{distancia.getLatHasta(),distancia.getLngHasta()}));//end

                listaLatLgn = new ListaLatLgn(new ArrayList<LatLng>());

                // Each step stores its own distance and duration text and its start and end
                // coordinates read from the response.
                for (int i = 0 ; i < jsonArrayStep.length(); i++){

                    jsonObjectStepStep = jsonArrayStep.getJSONObject(i);

                    jsonObjectOrigen = jsonObjectStepStep.getJSONObject("start_location");

                    jsonObjectDestino = jsonObjectStepStep.getJSONObject("end_location");

                    jsonObjectDistancia = jsonObjectStepStep.getJSONObject("distance");

                    jsonObjectDuracion = jsonObjectStepStep.getJSONObject("duration");

                    /** GUARDAR LOS TRAMOS DE LA RUTA */
                    rutas.add(new Ruta(jsonObjectDistancia.getString("text"),
                            jsonObjectDuracion.getString("text"),
                            new double[]{jsonObjectOrigen.getDouble("lat"),
                                    jsonObjectOrigen.getDouble("lng")},//start
                            new double[]{jsonObjectDestino.getDouble("lat"),
                                    jsonObjectDestino.getDouble("lng")}));//end


                }

                /** AQUI DECODIFICO LOS PUNTOS DE LA POLILINEA PARA HACER LA RUTA */
                decodePoly(jsonPolyLine.getString("points"));

                // Example: 12345 m gives 12.345, formatted as "12.3" (or "12,3" where the locale
                // takes a decimal comma, turned into a dot) and parsed to 12.3. If parsing fails,
                // kmToDoble keeps its earlier value (0 on the first run), and that value is still
                // sent.
                try{
                //Redondeo a un decimal y lo paso a doble para HomePrincipalCliente

                df = new DecimalFormat("#.#");

                kmToDoble =  Double.parseDouble(df.format(km/1000f).replace(",","."));

                }catch (Exception e){

                }
                /** AQUI MANDO A LA CASILLA */
                homePrincipalCliente.setKm(kmToDoble);

                /** AQUI MANDO AL DADO DE TIEMPO */
                homePrincipalCliente.setTiempo(tiempo);

            }

        } catch (Exception e){
            Log.e("Respuesta",""+e.getMessage());
        }

        return null;
    }

    /**
     * Decodes the encoded polyline format: each character is worth its code minus 63, the low five
     * bits of each chunk are gathered least significant first, and bit 0x20 marks that another
     * chunk follows for the same value.
     */
    private void decodePoly(String encoded) {

        poly = new ArrayList();
        len = encoded.length();

        while (index < len) {
            shift = 0;
            result = 0;
            do {
                chunk = encoded.charAt(index++) - 63;
                // Example: chunks 0x21 then 0x01 give 1 | (1 << 5) = 33.
                result |= (chunk & 0x1f) << shift;
                shift += 5;
            } while (chunk >= 0x20);
            // The low bit carries the sign: result 4 gives +2, and result 3 gives ~1 = -2. Each
            // value is a difference from the previous point.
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
            // Totals are in units of 1e-5 degree, so lat 3812345 becomes 38.12345.
            position = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));//LatLng
            // Points go into listaLatLgn, which doInBackground creates before calling this.
            listaLatLgn.getListado().add(position);
        }

    }

    /**
     * Receiver of setKm and setTiempo; if it is not set before execute, those calls throw and the
     * result is only logged.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
        this.homePrincipalCliente = homePrincipalCliente;
    }

    public void setFragmentMapaCliente(FragmentMapaCliente fragmentMapaCliente) {
        this.fragmentMapaCliente = fragmentMapaCliente;
    }

    public void setTxtKm(TextView txtKm) {
        this.txtKm = txtKm;
    }

    public void setTxtTiempo(TextView txtTiempo) {
        this.txtTiempo = txtTiempo;
    }
}
