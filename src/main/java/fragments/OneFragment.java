/*
 * Shows a list of operators fetched from the server, one inflated row each, and opens a chat
 * screen when a row is tapped. onCreateView inflates the layout and posts a Volley request
 * carrying the company value. The response listener turns the JSON array into rows in
 * lista_operador and keeps the array for the click handlers. The root view lives in a static field
 * shared by all instances.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelnevex.lauet.ActivityChatOperador;
import com.pelnevex.lauet.HomePrincipalTaxista;
import com.pelnevex.lauet.R;

import control.Controles;
import control.Parametros;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import servicio.FirebaseServicioTaxista;

public class OneFragment extends Fragment {

    private Context context;
    private Intent intentChat;
    private Bundle bundle;

    /**
     * Static, so it outlives the fragment instance. Each onCreateView replaces it, and the
     * response listener reads whatever value it holds when the response arrives.
     */
    private static View rootView;

    private View viewItemOperador;
    private ViewGroup viewGroup, parent;
    private LayoutInflater inflaterMain;
    private JSONArray jsonArray;
    private LinearLayout lyout_listado;

    //Vista
    private TextView lblOpNombre;

    public OneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGroup = container;
        inflaterMain = inflater;
        // A view can have only one parent, so the previous root is detached from its container
        // before the field is reassigned.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself. If inflating throws, the detached old root is kept.
            rootView = inflater.inflate(R.layout.fragment_one, container, false);
        } catch (Exception e) {

        }

        try{ // pide al servidor la lista de operadores y la muestra
            Controles.ssl();
            StringRequest postRequest = new StringRequest(Request.Method.POST, Parametros.getUrl() + "/api/list_operadores.php",
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The response must be a JSON array of objects with nombre and id;
                                // otherwise the exception is swallowed and no row appears.
                                jsonArray = new JSONArray(response);
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        try {

                                            lyout_listado = (LinearLayout) rootView.findViewById(R.id.lista_operador);

                                            viewItemOperador = inflaterMain.inflate(R.layout.lyout_lista_operadores, viewGroup, false);
                                            // The row's id is its index in jsonArray, which is how
                                            // the click handler finds its object: the third row
                                            // gets id 2 and opens with jsonArray.getJSONObject(2).
                                            viewItemOperador.setId(i);

                                            viewItemOperador.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    intentChat = new Intent(context,ActivityChatOperador.class);
                                                    bundle = new Bundle();

                                                    try {
                                                        bundle.putString("titulo", "" + jsonArray.getJSONObject(v.getId()).getString("nombre"));
                                                        // The channel is the id with a 0 in front, so id 15
                                                        // gives 015. If a read fails, the keys not yet put
                                                        // are left out and the chat still opens.
                                                        bundle.putString("canal", "0" + jsonArray.getJSONObject(v.getId()).getString("id"));
                                                    } catch (Exception e) {

                                                    }

                                                    intentChat.putExtras(bundle);
                                                    context.startActivity(intentChat);
                                                }
                                            });

                                            lblOpNombre = (TextView) viewItemOperador.findViewById(R.id.lblOpNombre);
                                            lblOpNombre.setText(jsonArray.getJSONObject(i).getString("nombre"));

                                            try{
                                                if (FirebaseServicioTaxista.getHashMapImgOperador() != null) {
                                                    // The badge shows only when the shared map has a key
                                                    // equal to the id read as an int.
                                                    if (FirebaseServicioTaxista.getHashMapImgOperador().containsKey(jsonArray.getJSONObject(i).getInt("id"))) {
                                                        ImageView iView = (ImageView) viewItemOperador.findViewById(R.id.imgMsjActivo);
                                                        iView.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }catch (Exception e){

                                            }

                                            // Each row has its own try, so a bad entry is logged
                                            // and skipped while later rows are still added.
                                            lyout_listado.addView(viewItemOperador);
                                        }catch (Exception e){
                                            Log.e("ErroOOP" , ""+e.getMessage());
                                        }
                                    }
                                }
                            } catch (Exception e){

                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {

                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    params.put("smp", HomePrincipalTaxista.getEmpresa());
                    return params;
                }
            };
            // A new queue is made on each call, using the context from
            // HomePrincipalTaxista.getHomePrincipal() rather than this fragment's.
            RequestQueue queue = Volley.newRequestQueue(HomePrincipalTaxista.getHomePrincipal());
            queue.add(postRequest);
        }catch(Exception e){
            Log.e("Verificacion", "" +e.getMessage());
        }

        // Returns before the response arrives. Volley runs the listener on the main thread later,
        // so rows appear after the view is shown.
        return rootView;
    }

    /**
     * Must be called before a row is tapped, since the click passes this context to the Intent and
     * to startActivity.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
