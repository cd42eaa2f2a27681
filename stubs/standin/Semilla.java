// Part of the stand-in for the company's web API (a server that can't be reached here): the seed of
// the database stand-in, which the company's back office would have written (configuracion,
// rangoDeLlamados, tarifario with its puentes/peajes/aeropuertos, from semilla.json), and the sign-in
// accounts of the seed drivers (<unidad>@<empresa>.com, from datos.json) in the Auth stand-in.
package standin;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

public final class Semilla {

    private Semilla() {
    }

    /**
     * Writes the seed nodes and creates the seed drivers' accounts. The Auth stand-in completes its
     * tasks on the main looper: once it has run, each driver's uid is known to the server and the
     * account is signed out again.
     */
    @SuppressWarnings("unchecked")
    public static void sembrar() {
        Map<String, Object> semilla = (Map<String, Object>) Json.leer(ServidorStandIn.leerDato("semilla.json"));
        for (Map.Entry<String, Object> nodo : semilla.entrySet())
            if (!nodo.getKey().startsWith("_"))
                FirebaseDatabase.getInstance().getReference(nodo.getKey()).setValue(nodo.getValue());

        for (Map<String, Object> chofer : ServidorStandIn.choferes()) {
            if (!Boolean.TRUE.equals(chofer.get("habilitado"))) continue;
            final String empresa = String.valueOf(chofer.get("empresa"));
            final int unidad = ((Number) chofer.get("unidad")).intValue();
            FirebaseAuth.getInstance()
                    .createUserWithEmailAndPassword(unidad + "@" + empresa + ".com", String.valueOf(chofer.get("clave")))
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ServidorStandIn.fijarUid(empresa, unidad, task.getResult().getUser().getUid());
                            FirebaseAuth.getInstance().signOut();
                        }
                    });
        }
    }
}
