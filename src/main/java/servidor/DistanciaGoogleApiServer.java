/*
 * Decides from walking distance whether the driver is close enough to be offered a service. In the
 * background it requests a distance matrix between the Distancia's from and to coordinates. It
 * reads the text of the first element's distance, such as "850 m" or "1.2 km", and compares it
 * with the limit from Parametros.getKm. Within range it calls
 * FirebaseServicioTaxista.servicioDisponible; beyond the limit it calls setPause(false).
 */
package servidor;

import android.os.AsyncTask;
import android.util.Log;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import modelo.Distancia;

import org.json.JSONArray;
import org.json.JSONObject;

import servicio.FirebaseServicioTaxista;

public class DistanciaGoogleApiServer extends AsyncTask<Void,Void,Void> {
    private final String dir=Parametros.getUrlMapas() + "/maps/api/distancematrix/json?";
    private final String KeyApi="YOUR_API_KEY";
    private JSONObject jsonObjectServer,jsonObjectRow,jsonObjectRespuesta,jsDuracion,jsDistancia;
    private JSONArray jsonArrayRows,jsonArrayElementos;
    private URL url;
    private HttpURLConnection con;
    private BufferedReader in;
    private String inputLine,stateResp,parametros,kmString;
    private StringBuffer response;
    private OutputStream os;
    private int responseCode;
    private Distancia distancia;
    private double kmDistancia,km;
    private FirebaseServicioTaxista servicio;

    public DistanciaGoogleApiServer(Distancia distancia,FirebaseServicioTaxista servicio){
        this.distancia=distancia;
        this.servicio=servicio;
    }
    @Override
    protected Void doInBackground(Void... voids) {


        try {
            parametros=dir+"&origins="+distancia.getLatDesde()+","+distancia.getLngDesde()+"&destinations="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&mode=walking";
            url=new URL(parametros); //creamos la URL
            con=(HttpURLConnection)url.openConnection(); //abrimos la comunicación HTTP
            con.setRequestMethod("GET");

            responseCode=con.getResponseCode(); //obtenemos el codigo de respuesta
            // A non-200 status skips the decision, so neither servicioDisponible nor setPause is
            // called.
            if(responseCode== HttpURLConnection.HTTP_OK){

                ///leemos el contenido de la URL
                in=new BufferedReader(new
                        InputStreamReader(con.getInputStream()));

                response=new StringBuffer(); //contenedor de la respuesta

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                stateResp=response.toString();
                jsonObjectServer=new JSONObject(stateResp);
                jsonArrayRows=jsonObjectServer.getJSONArray("rows");
                jsonObjectRow=jsonArrayRows.getJSONObject(0);
                jsonArrayElementos=jsonObjectRow.getJSONArray("elements");
                jsonObjectRespuesta=jsonArrayElementos.getJSONObject(0);
                jsDuracion=jsonObjectRespuesta.getJSONObject("duration");
                jsDistancia=jsonObjectRespuesta.getJSONObject("distance");
                kmString=jsDistancia.getString("text");
                // The number is the text before the first space, so "1.2 km" gives 1.2. Text with
                // no space makes indexOf return -1, substring throws and the catch only logs, so
                // neither call is made.
                kmDistancia=Double.parseDouble(kmString.substring(0,kmString.indexOf(" ")));

                Log.e("Distancia",kmString+" "+Parametros.getKm());
                // A distance given in metres is accepted whatever its number, so "850 m" has unit
                // "m" and counts as available.
                if(kmString.substring(kmString.indexOf(" "),kmString.length()).replace(" ","").equals("m")){
                    Log.e("Distancia","Disponible");
                    FirebaseServicioTaxista.servicioDisponible();
                }else{
                    // Any other unit is compared directly with the limit. With a limit of 2, "1.2
                    // km" is available and "3.5 km" leads to setPause(false).
                    if(kmDistancia<=Parametros.getKm()){
                        Log.e("Distancia","Disponible >> ");
                        FirebaseServicioTaxista.servicioDisponible();
                    }else{
                        Log.e("Distancia","Disponible >> NOO");
                        FirebaseServicioTaxista.setPause(false);
                    }
                }


            }



        }catch (Exception e){
            Log.e("Distancia",""+e.getMessage());
        }


        // Cancelling makes onCancelled run instead of onPostExecute after this method returns.
        cancel(true);
        return null;
    }


}
