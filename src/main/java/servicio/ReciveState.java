/*
 * Broadcast receiver that keeps the driver background service running and tracks connectivity. On
 * each broadcast it reads a two-value type from the local database, and only the pair (2, 1) leads
 * to any action. For that pair it records online or offline state in EstadoConexion while the
 * driver service runs. It then either starts that service or, if it is already running, asks it to
 * check itself, and it starts the service again after a boot-completed broadcast.
 */
package servicio;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import control.EstadoConexion;

import modelo.DataBaseLocal;

public class  ReciveState extends BroadcastReceiver{
    private ConnectivityManager connectivityManager;
    private NetworkInfo currentNetworkInfo;
    protected  Intent intentActivity;
    private DataBaseLocal db;
    private int tipo[];



    @Override
    public void onReceive(Context context, Intent intent) {

        try{
            db=new DataBaseLocal(context);
            db.abrir();
            // If opening or reading fails, tipo keeps its previous value, which is null until a
            // read succeeds, and the null checks below skip the service steps.
            tipo=db.getTipo();
        }catch (Exception e){

        }finally {
            try{
                db.cerrar();
            }catch (Exception e){

            }
        }



        try{
            // With tipo null, tipo[0] throws and the catch skips both connectivity updates.
            if ( checkInternet(context) && tipo[0]==2 && tipo[1]==1 && isMyServiceRunning(FirebaseServicioTaxista.class,context) ){
                EstadoConexion.setCONECTADO(true);
            }

            if (!checkInternet(context) && tipo[0]==2 && tipo[1]==1 && isMyServiceRunning(FirebaseServicioTaxista.class,context)){
                EstadoConexion.setCONECTADO(false);
            }
        }catch (Exception e){

        }
        /**
         *
         * Iniciar servicio
         *
         * **/

        try{
            if(tipo!=null && tipo[0]==2 && tipo[1]==1 && !isMyServiceRunning(FirebaseServicioTaxista.class,context)){
                context.startService(new Intent(context.getApplicationContext(), FirebaseServicioTaxista.class));
            }else if(tipo!=null && tipo[0]==2 && tipo[1]==1 && isMyServiceRunning(FirebaseServicioTaxista.class,context)){
                FirebaseServicioTaxista.verificarServicio(context);
            }
        }catch (Exception e){

        }



        /**
         * Iniciar servicio despues de hacer reboot
         */
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") && tipo!=null && tipo[0]==2 && tipo[1]==1){
            try{
                context.startService(new Intent(context, FirebaseServicioTaxista.class));
            }catch (Exception e){

            }
        }

    }

    private boolean  isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every service the system reports as
        // running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /***
     * Verificar el internet
     */
    boolean checkInternet(Context mC) {

        connectivityManager = (ConnectivityManager) mC.getSystemService(Context.CONNECTIVITY_SERVICE);
        currentNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network counts as offline, and so does a network that exists but is not
        // connected.
        return currentNetworkInfo != null && currentNetworkInfo.isConnected();
    }

}
