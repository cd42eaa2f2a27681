/*
 * Shows incoming Firebase notifications inside whichever home screen is active. A message is
 * passed on only when it carries a notification payload and its data does not set mostrar to 0. It
 * goes to the client home when the client service and that screen both exist, and to the driver
 * home under the same test on the driver side. Data-only messages are never shown.
 */
package servicio;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnevex.lauet.HomePrincipalCliente;
import com.pelnevex.lauet.HomePrincipalTaxista;

public class FirebaseServiceNotificaciones extends FirebaseMessagingService {
    /**
     * Set back to true for each message, so a message with mostrar=0 hides only itself.
     */
    private boolean mostrar=true;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mostrar=true;
        //Compruebe si el mensaje contiene una notificación
        if (remoteMessage.getNotification() != null) {
            try{
                if(remoteMessage.getData().containsKey("mostrar")){
                    // A non-numeric value makes parseInt throw; the catch leaves mostrar true, so
                    // the message is still shown.
                    if(Integer.parseInt(remoteMessage.getData().get("mostrar"))==0){
                        mostrar=false;
                    }
                }
            }catch (Exception e){

            }
            try{

                if(FirebaseServicioClte.getMain()!=null && HomePrincipalCliente.getHomePrincipal()!=null && mostrar){
                    HomePrincipalCliente.mostrarNotificacion(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
                }

                if(FirebaseServicioTaxista.getMain()!=null && HomePrincipalTaxista.getHomePrincipal()!=null && mostrar){
                    HomePrincipalTaxista.mostrarNotificacion(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
                }

            }catch (Exception e){

            }
        }
    }
}
