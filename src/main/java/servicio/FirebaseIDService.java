/*
 * Reports a refreshed Firebase messaging token to the app's server. When the platform signals a
 * token refresh, the service fetches the current token and posts it with Volley to the dvs.php
 * endpoint. The post also carries a role code and the company name taken from a string resource.
 * The role code is 0 by default, 1 when the client service has a main instance and 2 when the
 * driver service has one. The driver check runs second, so it wins when both are present.
 */
package servicio;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelnevex.lauet.R;

import control.Parametros;

import java.util.HashMap;
import java.util.Map;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private String refreshedToken,uid,tipo;
    // one queue for every token refresh; its worker threads are started once
    private static RequestQueue requestQueue;

    @Override
    public void onTokenRefresh() {
        //obtener el token de acceso actualizado
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Envíe cualquier token registrado en su gestor
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String refreshedToken) {
        // Stored in fields because getParams runs later, when Volley performs the request, and
        // reads them from the anonymous request object rather than from this call's arguments.
        this.refreshedToken=refreshedToken;
        // uid is always sent empty from this method.
        uid="";
        tipo="0";
        try{
            if(FirebaseServicioClte.getMain()!=null){
                tipo="1";
            }

            if(FirebaseServicioTaxista.getMain()!=null){
                tipo="2";
            }

            StringRequest stringRequest=new StringRequest(Request.Method.POST,Parametros.getUrl()+"/api/dvs.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> parametros=new HashMap<String, String>();

                    parametros.put("tn",FirebaseIDService.this.refreshedToken);
                    parametros.put("uid",uid);
                    parametros.put("tip",tipo);
                    // Any ".com" is removed from the company string, so "example.com" is sent as
                    // "example".
                    parametros.put("emp",getResources().getString(R.string.empresa).replace(".com",""));

                    return parametros;
                }
            };
            if(requestQueue == null)
                requestQueue=Volley.newRequestQueue(getApplicationContext());
            requestQueue.add(stringRequest);
        }catch (Exception e){

        }
    }
}
