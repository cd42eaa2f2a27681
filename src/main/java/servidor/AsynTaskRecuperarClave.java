/*
 * Sends a password recovery request for an email to recuperarClaveCtle.php on a background thread
 * and shows the outcome in the caller's views. The constructor takes the email and the message
 * label. setinput, setBtnAceptar and setBtncerrar must be called before execute, because a
 * successful reply writes to all of those views. On HTTP 200 the reply text goes into the label,
 * the input is cleared, the accept button is hidden and the close button is shown. Any exception
 * puts a fixed connection message in the label instead.
 */
package servidor;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AsynTaskRecuperarClave extends AsyncTask<Void,Void,Void> {
    private TextView lblText;
    private EditText input;
    private Button btnAceptar;
    private Button btncerrar;
    private String email,parametros,inputLine,msj;
    private URL urlServidor;
    private HttpURLConnection con;
    private OutputStream os;
    private BufferedReader in;
    private int responseCode;
    private StringBuffer response;
    private final String url= Parametros.getUrl()+"/api/recuperarClaveCtle.php";

    public AsynTaskRecuperarClave(String email,TextView lblText){
        this.email=email;
        this.lblText=lblText;
    }

    @Override
    protected Void doInBackground(Void... voids) {


        try{
            // This is a form-style body, so the email is URL-encoded: a "+" or "&" in it reaches the
            // server as typed.
            parametros="email="+URLEncoder.encode(email,"UTF-8");

            urlServidor=new URL(url); //crear la url
            con=(HttpURLConnection)urlServidor.openConnection(); //abrir la comunicacion
            con.setRequestMethod("POST");

            //enviar parametros al servidor
            con.setDoOutput(true);
            os=con.getOutputStream();
            os.write(parametros.getBytes());
            os.flush();
            os.close();

            // Any status other than 200 skips the block, so the label is left as it was.
            responseCode=con.getResponseCode(); //obtener respuesta

            if(responseCode== HttpURLConnection.HTTP_OK){
                in=new BufferedReader(new InputStreamReader(con.getInputStream()));
                response=new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }


                in.close();
                //en este punto response contiene valor obtenido por servidor
                lblText.post(new Runnable() {
                    @Override
                    public void run() {
                        lblText.setText(response.toString());
                    }
                });

                // Each view change is posted to that view's UI thread, because doInBackground runs
                // off it. If input or either button was never set, post throws here and the catch
                // queues the connection message after the server's text, so the label ends up
                // showing the connection message.
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        input.setText("");

                    }
                });

                btnAceptar.post(new Runnable() {
                    @Override
                    public void run() {
                        btnAceptar.setVisibility(View.GONE);
                    }
                });
                btncerrar.post(new Runnable() {
                    @Override
                    public void run() {
                        btncerrar.setVisibility(View.VISIBLE);

                    }
                });

            }
        }catch (Exception e){
            msj="Conexión no establecida. Verifique su conexión.";
            lblText.post(new Runnable() {
                @Override
                public void run() {
                    lblText.setText(msj);
                }
            });
        }


        // Marking the task cancelled means onCancelled runs instead of onPostExecute once this
        // method returns.
        cancel(true);
        return null;
    }

    public void setinput(EditText input){
        this.input=input;
    }
    public void setBtnAceptar(Button btnAceptar){
        this.btnAceptar=btnAceptar;
    }

    public void setBtncerrar(Button btncerrar){
        this.btncerrar=btncerrar;
    }
}
