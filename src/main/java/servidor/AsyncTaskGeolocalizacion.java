/*
 * Reverse-geocodes a coordinate and writes the resulting place name to whichever targets the
 * caller set. In the background, servidor appends the latitude and longitude to the geocode URL
 * and reads the JSON reply. It takes the first result and uses the long_name of that result's
 * first address component as the name. Depending on the setters called, it passes the city or
 * region to the client home screen, writes a shortened name into a TextView, EditText or the
 * stored string, and writes the full name into an AutoCompleteTextView. setLatLng must be called
 * before execute; every other target is optional and skipped when null.
 */
package servidor;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelnevex.lauet.HomePrincipalCliente;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import control.Parametros;

public class AsyncTaskGeolocalizacion extends AsyncTask<Void,Void,Void>{
    private HttpURLConnection con;
    private BufferedReader in;
    private JSONArray arreglo,arregloDetalle;
    private JSONObject jsonReslt,name,street,jsonTemp;
    /**
     * servidor appends the coordinate to this field in place, so after the call it holds the full
     * request URL.
     */
    private String url=Parametros.getUrlMapas() + "/maps/api/geocode/json?latlng=";
    private String respServer,inputLine,stringDir;
    private StringBuffer response;
    private OutputStream os;
    private URL urlServidor;
    private LatLng latLng;
    private int responseCode;
    private TextView txtView;
    private EditText editText;
    private HomePrincipalCliente homePrincipalCliente;
    private AutoCompleteTextView autoCompleteTextView;
    /**
     * When true, the address components are scanned for the region and city, which are passed to
     * the client home screen.
     */
    private boolean booleanSector;

    public AsyncTaskGeolocalizacion(boolean booleanSector){
        this.booleanSector=booleanSector;
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {

        // All the work happens inside servidor, including view updates through post, and nothing
        // is handed to onPostExecute.
        servidor();

        return null;
    }


    /**
     * Metodo que obtiene los datos de la ubicasion
     * y lo parsea con formato json
     */

    private void servidor(){

        //Codigo que llama al api se GoogleMaps
        try{

            // A null latLng throws here, and the outer catch ends the run with no target updated.
            url=url+latLng.latitude+","+latLng.longitude+"&sensor=true_or_false";

            urlServidor=new URL(url); //crear la url
            con=(HttpURLConnection)urlServidor.openConnection(); //crear la comunicación
            con.setRequestMethod("GET");

            responseCode=con.getResponseCode(); //obtener respuesta

            if(responseCode== HttpURLConnection.HTTP_OK){

                in=new BufferedReader(new InputStreamReader(con.getInputStream()));
                response=new StringBuffer();

                //leer la respuesta linea por linea
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);

                }

                in.close();
                //el response contiene el resultado obtenido por el servidor
                respServer=response.toString();
                jsonReslt=new JSONObject(respServer);
                arreglo=new JSONArray(jsonReslt.get("results").toString());
                // An empty results array makes get(0) throw; the outer catch then skips every
                // target, including the AutoCompleteTextView.
                street=new JSONObject(arreglo.get(0).toString());
                JSONArray jsonArray=street.getJSONArray("address_components");
                // The displayed name always comes from the long_name of the first component of the
                // first result.
                name=street.getJSONArray("address_components").getJSONObject(0);

                if(booleanSector){
                    // Each component whose first type is the region or the locality overwrites the
                    // sector text, so the last match in array order is the value that stays. An
                    // error on one component skips only that component.
                    for (int x=0;x<jsonArray.length();x++){
                        //ciudad
                        try{
                            jsonTemp=jsonArray.getJSONObject(x);
                            if(jsonTemp.getJSONArray("types").get(0).toString().equals("administrative_area_level_1")){
                                homePrincipalCliente.setTxtSectorTemp(jsonTemp.getString("long_name"));
                            }

                            if(jsonTemp.getJSONArray("types").get(0).toString().equals("locality")){
                                homePrincipalCliente.setTxtSectorTemp(jsonTemp.getString("long_name"));
                            }

                        }catch (Exception e){

                        }

                    }
                }

                if(txtView!=null){
                    txtView.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Drops the last comma-separated part, e.g. "A, B, C" gives "A,
                                // B" because each part keeps its leading space. A name with no
                                // comma leaves temp null and is shown whole. temp and tempSplit
                                // are this block's own, as each target builds its text anew.
                                String temp=null;
                                String[] tempSplit=name.getString("long_name").split(",");
                                // A name made only of commas, such as ",,", splits into an empty
                                // array and is shown unchanged through the else branch.
                                if(tempSplit.length>0){
                                    for (int x=0;x<tempSplit.length-1;x++){
                                        temp=(temp==null?"":temp)+tempSplit[x]+", ";
                                    }

                                    txtView.setText(temp==null?name.getString("long_name"):temp.substring(0,temp.length()-2));
                                }else{
                                    txtView.setText(name.getString("long_name"));
                                }

                            }catch (Exception e){

                            }
                        }
                    });
                }

                // Runs only when setString supplied a non-null string. The field is then
                // overwritten with the shortened name, here on the background thread and not
                // through a view.
                if(stringDir!=null){
                    try {
                        String temp=null;
                        String[] tempSplit=name.getString("long_name").split(",");
                        if(tempSplit.length>0){
                            for (int x=0;x<tempSplit.length-1;x++){
                                temp=(temp==null?"":temp)+tempSplit[x]+", ";
                            }

                            stringDir=temp==null?name.getString("long_name"):temp.substring(0,temp.length()-2);
                        }else{
                            stringDir=name.getString("long_name");
                        }
                    }catch (Exception e){

                    }
                }

                if(editText!=null){
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Clears the map fragment's cancelled-dialog flag before the
                                // address is filled in.
                                HomePrincipalCliente.getFragmentMapaCliente().setDialogCancelado(false);
                                String temp=null;
                                String[] tempSplit=name.getString("long_name").split(",");
                                if(tempSplit.length>0){
                                    for (int x=0;x<tempSplit.length-1;x++){
                                        temp=(temp==null?"":temp)+tempSplit[x]+", ";
                                    }

                                    if(temp==null){
                                        editText.setText(name.getString("long_name"));
                                    }else{
                                        editText.setText(temp.substring(0,temp.length()-2));
                                    }

                                }else{
                                    editText.setText(name.getString("long_name"));
                                }
                            }catch (Exception e){
                                // Unlike the other targets, a failure here is logged.
                                Log.e("TextoEr",""+e.getMessage());
                            }
                        }
                    });
                }


            }

            // This target sits outside the HTTP 200 check. On any other status name is still null,
            // so getString throws inside the runnable, the catch absorbs it and the field keeps
            // its text. On success it receives the full long_name, not the shortened one.
            if(autoCompleteTextView!=null){
                autoCompleteTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            autoCompleteTextView.setText(name.getString("long_name"));
                        }catch (Exception e){

                        }
                    }
                });

            }
        }catch (Exception e){

        }



    }



    @Override
    protected void onCancelled() {


        // Requests cancellation with interruption only while the task has not yet finished.
        if(getStatus()!= Status.FINISHED){
            cancel(true);
        }

    }




    public void setTxtView(TextView txtView){
        this.txtView=txtView;
    }

    public void setLatLng(LatLng latLng){
        this.latLng=latLng;
    }

    public void setEditText(EditText editText){
        this.editText=editText;

    }

    public void setString(String stringDir){
        this.stringDir=stringDir;
    }

    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente){
        this.homePrincipalCliente=homePrincipalCliente;
    }

    public void setAutoCompleteTextView(AutoCompleteTextView autoCompleteTextView){
        this.autoCompleteTextView=autoCompleteTextView;
    }


}
