/*
 * Stores app data in one on-device SQLite database named from a string resource: chat messages,
 * login type, settings, a recorded route, a dormido timestamp, service time, a coordinate,
 * tarifario records, addresses, a printers entry, Tjtas records and the driver and client
 * profiles. Callers construct it, call abrir to get a writable connection from the nested helper,
 * use the methods, then call cerrar. Many tables keep a single row with id 1: a save first updates
 * id 1 and inserts only when no row changed. List tables grow by insert and are emptied by
 * delete-all methods. The helper creates missing tables and, on upgrade, missing columns.
 */
package modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.pelnevex.lauet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DataBaseLocal {
    /**
     * Writable connection set only by abrir; every read and write method dereferences it, so abrir
     * must run first, and after cerrar it can no longer be used.
     */
    private SQLiteDatabase nDb;
    private DBHelper dbHelper;
    private Context ncontext;
    /**
     * Scratch cursor shared by all query methods; each query reassigns it, so it holds whichever
     * result set was opened last.
     */
    private Cursor cursor;
    /**
     * Schema version passed to the helper; raising it makes SQLiteOpenHelper run onUpgrade on
     * databases created with a lower version.
     */
    private static int version=6;
    /**
     * Columns of the printers table; indexes 1 and 2 are the written columns, and index 0 is the
     * id that modificar filters on.
     */
    private String[] columna = {"id", "nombre", "direccion"};
    private static String nombreTabla="printers";
    /**
     * Static so the static nested helper can read it; the constructor sets it, so an instance must
     * exist before abrir builds the helper, and the last constructed instance decides the name.
     */
    private static String dbNombre;
    /**
     * Reusable ContentValues holders; each write method assigns a fresh instance before filling
     * it, so no values carry over between calls.
     */
    private ContentValues cv,stmt;
    /**
     * Written only by guardarMensajes to remember whether the message id was already stored.
     */
    private boolean existeRegistro;
    private static String tbPerfilClte="tb_clte";
    private static String tbPerfilChofer="tb_chfer";
    private static String tbConfig="config";
    private static String tbTja="tb_mnh";
    private static String tbRecorrido="recorrido";
    private static String tbDormido="dormido";
    private static String tbTipo="tipo";
    private static String tbMensaje="login";
    private static String tbDirecciones="direcciones";
    private static String tbTiempoDeServicio="tiempo_servicio";
    private static String tbCoordenada="tb_coordenada";
    /**
     * The read methods recreate these lists on each call, so every caller gets a new list rather
     * than one filled by an earlier call.
     */
    private ArrayList<LatLng> rutas ;
    private ArrayList<MensajeChat> mensajeChats;
    private ArrayList<TipoDeTarifarios>tiposDeTarifarios;
    private ArrayList<TarifaAdicional>tarifaAdicionales;
    private static String tbTarifarioTipo="tb_det_tarifario";
    private static String tbTarifasAdicionales="tb_trio_adicional";

    public DataBaseLocal(Context context) {
        this.ncontext = context;
        // Every ".com" in the resource string is removed before the prefix is added; for example a
        // resource value of demo.com gives the database name db_demo.
        dbNombre="db_"+ncontext.getResources().getString(R.string.empresa).replace(".com","");
    }

    public void abrir() {
        try {
            // A new helper is built on each call; getWritableDatabase creates or upgrades the file
            // on first use, running onCreate or onUpgrade. Any exception is dropped here, so nDb
            // is not assigned by a failed call.
            dbHelper = new DBHelper(ncontext);
            this.nDb = dbHelper.getWritableDatabase();
        }catch (Exception e){

        }

    }

    public void cerrar() {
        // Closing the helper also closes the connection held in nDb; abrir must be called again
        // before any further read or write.
        dbHelper.close();
    }

    /**
     * Inserts only when no message with this id is stored. A repeated id is ignored rather than
     * updated, which also avoids the UNIQUE constraint on id. Returns whether it was inserted.
     */
    public boolean guardarMensajes(MensajeChat mensajeChat,int modo){
        // Reset on each call because the field outlives the method and would otherwise keep the
        // previous message's answer.
        existeRegistro=false;
        cursor=nDb.rawQuery("select id from "+tbMensaje+" where id = ?",new String[]{String.valueOf(mensajeChat.getId())});
        if (cursor.moveToNext()){
            // A row counts as existing only when its id text is non-empty; the lookup uses the
            // same id, so a match means the message is already saved.
            if (!cursor.getString(0).isEmpty()){
                existeRegistro=true;
            }
        }
        cursor.close();
        if (!existeRegistro) {
            cv = new ContentValues();
            cv.put("id", mensajeChat.getId());
            cv.put("mensaje", mensajeChat.getMensaje());
            cv.put("tipo", mensajeChat.getTipo());
            // modo comes from the caller, not from the message object; getMensajes reads it back
            // and applies it with setModo.
            cv.put("modo", modo);
            cv.put("fecha", mensajeChat.getFecha());

            nDb.insert(tbMensaje, null, cv);
        }
        return !existeRegistro;
    }
    /**
     * Counts rows whose estado is 1. tipoLogin empties the table before inserting, so when rows
     * are written only through it the count is 0 or 1.
     */
    public int getUsuariosActivos() {
        int resultado =0;
        cursor=nDb.rawQuery("select tipo, estado from "+tbTipo+" where estado = 1",new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (!cursor.getString(0).isEmpty()) {
                resultado ++;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return resultado;

    }

    /**
     * Reads the first row with estado 1 and returns {tipo, estado}, so the second element is
     * always 1; returns null when no such row exists. Example: after tipoLogin(2, 1) it returns
     * {2, 1}, and after tipoLogin(2, 0) it returns null.
     */
    public int[] getTipo() {
        int[] resultado =null;
        cursor=nDb.rawQuery("select tipo, estado from "+tbTipo+" where estado = 1",new String[]{});
        if (cursor.moveToNext()){
            if (!cursor.getString(0).isEmpty()){
                resultado = new int[] {cursor.getInt(0), cursor.getInt(1)};
            }
        }
        cursor.close();
        return resultado;

    }

    /**
     * Replaces the stored login type. The delete runs first so the table holds only the row
     * inserted here, which getTipo and getUsuariosActivos then read.
     */
    public void tipoLogin(int tipo,int estado){
        eliminarTipo();
        cv = new ContentValues();
        cv.put("tipo",tipo);
        cv.put("estado",estado);
        nDb.insert(tbTipo, null, cv);

    }
    public void eliminarTipo(){
        nDb.execSQL("delete from "+tbTipo+";");

    }

    public ArrayList<MensajeChat> getMensajes(){
        // fecha is a text column, but it is read back with getLong below, which relies on SQLite
        // converting the stored value to a number.
        cursor=nDb.rawQuery("select id, tipo, mensaje, fecha, modo from "+tbMensaje,new String[]{});
        mensajeChats=new ArrayList<MensajeChat>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            if (!cursor.getString(0).isEmpty()){
                // Argument order is id, tipo, mensaje, fecha, matching columns 0 to 3 of this
                // select rather than the column order of the table.
                MensajeChat m = new MensajeChat(cursor.getString(0),cursor.getInt(1),cursor.getString(2),cursor.getLong(3));
                m.setModo(cursor.getInt(4));
                mensajeChats.add(m);
            }
            cursor.moveToNext();
        }

        return mensajeChats;

    }
    public void limpiarMensajes(){
        // Removes every stored message, so the next guardarMensajes call inserts any id again.
        nDb.execSQL("delete from "+tbMensaje+";");
    }

    /**
     * Saves the current time as milliseconds since the epoch into row 1, updating it when present.
     * The insert sets no id, so the new row gets id 1 only when it is the first row the table's
     * autoincrement assigns. Exceptions are discarded.
     */
    public void actualizarFechaDormir(){
        try {
            Date fecha = Calendar.getInstance().getTime();
            long nfecha = fecha.getTime();
            ContentValues contentValues = new ContentValues();
            contentValues.put("fecha", nfecha);
            int actualiza = nDb.update(tbDormido, contentValues, "id = 1", null);
            if (actualiza == 0) {
                nDb.insert(tbDormido, null, contentValues);
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns the stored millisecond timestamp, or 0 when row 1 is missing, its value is empty, or
     * the read throws.
     */
    public long getFechaDormido(){
        long resultado =0;
        try {
            cursor=nDb.rawQuery("select fecha from "+tbDormido+" where id = 1",new String[]{});
            if (cursor.moveToNext()){
                if (!cursor.getString(0).isEmpty()){
                    resultado = cursor.getLong(0);
                }
            }
            cursor.close();

        }catch (Exception e){

        }
        return resultado;
    }

    /**
     * Writes estado into config row 1. When the row is missing, the insert adds it with id 1 so
     * later updates find it; the other columns then take their schema defaults, 1 for sonido and
     * vibrador and NULL for km.
     */
    public void actualizarEstado(int estado){
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("estado", estado);
            int actualiza = nDb.update(tbConfig, contentValues, "id = 1", null);
            if (actualiza == 0) {
                contentValues.put("id",1);
                nDb.insert(tbConfig, null, contentValues);
            }
        }catch (Exception e){

        }
    }
    /**
     * Returns estado from config row 1. A row inserted by any setter defaults estado to 1, so a
     * result of 0 means no row, a stored 0, or a caught failure.
     */
    public int getEstado(){
        int resultado =0;
        try {
            cursor=nDb.rawQuery("select estado from "+tbConfig+" where id = 1",new String[]{});
            if (cursor.moveToNext()){
                if (!cursor.getString(0).isEmpty()){
                    resultado = cursor.getInt(0);
                }
            }
            cursor.close();

        }catch (Exception e){

        }
        return resultado;
    }
    /**
     * Same row-1 update-or-insert as actualizarEstado, writing only the sonido column and leaving
     * the others unchanged or at their defaults.
     */
    public void actualizarSonido(int sonido){
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("sonido", sonido);
            int actualiza = nDb.update(tbConfig, contentValues, "id = 1", null);
            if (actualiza == 0) {
                contentValues.put("id",1);
                nDb.insert(tbConfig, null, contentValues);
            }
        }catch (Exception e){

        }
    }
    /**
     * Returns sonido from config row 1, or 0 when the row is missing or reading fails; a row
     * created by another setter reads 1 from the schema default.
     */
    public int getSonido(){
        int resultado =0;
        try {
            cursor=nDb.rawQuery("select sonido from "+tbConfig+" where id = 1",new String[]{});
            if (cursor.moveToNext()){
                if (!cursor.getString(0).isEmpty()){
                    resultado = cursor.getInt(0);
                }
            }
            cursor.close();

        }catch (Exception e){

        }
        return resultado;
    }

    /**
     * Same row-1 update-or-insert as actualizarEstado, writing only the vibrador column.
     */
    public void actualizarVibrador(int estado){
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("vibrador", estado);
            int actualiza = nDb.update(tbConfig, contentValues, "id = 1", null);
            if (actualiza == 0) {
                contentValues.put("id",1);
                nDb.insert(tbConfig, null, contentValues);
            }
        }catch (Exception e){

        }
    }
    /**
     * Returns vibrador from config row 1, or 0 when the row is missing or reading fails; the
     * schema default makes it 1 for a row created by another setter.
     */
    public int getVibrador(){
        int resultado =0;
        try {
            cursor=nDb.rawQuery("select vibrador from "+tbConfig+" where id = 1",new String[]{});
            if (cursor.moveToNext()){
                if (!cursor.getString(0).isEmpty()){
                    resultado = cursor.getInt(0);
                }
            }
            cursor.close();

        }catch (Exception e){

        }
        return resultado;
    }

    /**
     * km is a text column; the double is stored there and getKm converts it back with getDouble.
     * Failures are logged instead of thrown.
     */
    public void guardarKm(double km){
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("km", km);
            int actualiza = nDb.update(tbConfig, contentValues, "id = 1", null);
            if (actualiza == 0) {
                contentValues.put("id",1);
                nDb.insert(tbConfig, null, contentValues);
            }
        }catch (Exception e){
            Log.e("ErrorDeFecha",""+e.getMessage());
        }
    }
    /**
     * Returns 0 when row 1 is missing. A row created by another setter has km NULL; getString then
     * returns null, the isEmpty check throws, and the catch leaves the result at 0.
     */
    public double getKm(){
        double resultado =0;
        try {
            cursor=nDb.rawQuery("select km from "+tbConfig+" where id = 1",new String[]{});
            if (cursor.moveToNext()){
                if (!cursor.getString(0).isEmpty()){
                    resultado = cursor.getDouble(0);
                }
            }
            cursor.close();

        }catch (Exception e){

        }
        return resultado;
    }

    public void limpiarConfiguracion(){
        // Deleting the row means the next setter recreates it with id 1, and every column it does
        // not write starts from its schema default.
        nDb.execSQL("delete from "+tbConfig+";");
    }

    /**
     * Appends one point per call; the table grows until limpiarRecorrido empties it, and
     * getRecorrido returns all points.
     */
    public void guardarRecorrido(LatLng latLng){
        cv = new ContentValues();
        cv.put("lat", latLng.latitude);
        cv.put("lng", latLng.longitude);
        nDb.insert(tbRecorrido, null, cv);
    }

    /**
     * Points come back in the order the query returns them, with no ORDER BY; the id column is
     * read only to skip rows whose id text is empty.
     */
    public ArrayList<LatLng> getRecorrido(){
        cursor=nDb.rawQuery("select id, lat, lng from "+tbRecorrido,new String[]{});
        rutas=new ArrayList<LatLng>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            if (!cursor.getString(0).isEmpty()){
                rutas.add(new LatLng(cursor.getDouble(1),cursor.getDouble(2)));
            }
            cursor.moveToNext();
        }

        return rutas;

    }
    public void limpiarRecorrido(){
        nDb.execSQL("delete from "+tbRecorrido+";");
    }

    /**
     * Overwrites the service time in row 1, and on first use inserts it with id 1 so later calls
     * update that same row.
     */
    public void insertarTiempo(String tiempo){
        cv = new ContentValues();
        cv.put("tiempo", tiempo);
        int resultado=nDb.update(tbTiempoDeServicio, cv, "id = 1", null);
        if (resultado==0){
            cv.put("id",1);
            nDb.insert(tbTiempoDeServicio, null, cv);
        }
    }

    /**
     * Returns the stored text, or an empty string when nothing is stored, the value is empty, or
     * the read throws.
     */
    public String getTiempoEnServicio(){
        String resultado="";
        try {
            cursor=nDb.rawQuery("select tiempo from "+tbTiempoDeServicio+" where id = 1",new String[]{});
            if (cursor.moveToNext()){
                if (!cursor.getString(0).isEmpty()){
                    resultado = cursor.getString(0);
                }
            }
            cursor.close();

        }catch (Exception e){

        }

        return resultado;
    }

    public void limpiarTiempoDeServicio(){
        nDb.execSQL("delete from "+tbTiempoDeServicio+";");
    }


    /**
     * Keeps a single coordinate: row 1 is overwritten, or created with id 1 when absent, so
     * earlier values are not kept.
     */
    public void guardarCoordenada(Coordenada coordenada){
        cv = new ContentValues();
        cv.put("lat", coordenada.getLat());
        cv.put("lng", coordenada.getLng());
        int actualizar=nDb.update(tbCoordenada, cv, "id = 1", null);
        if(actualizar==0){
            cv.put("id",1);
            nDb.insert(tbCoordenada, null, cv);
        }

    }
    /**
     * Returns null when row 1 is missing or reading fails; otherwise lat and lng, stored in text
     * columns, are converted with getDouble.
     */
    public Coordenada getCoordenada(){
        Coordenada resultado =null;
        try {
            cursor=nDb.rawQuery("select id, lat, lng from "+tbCoordenada+" where id = 1",new String[]{});
            if (cursor.moveToNext()){
                if (!cursor.getString(0).isEmpty()){
                    resultado = new Coordenada(cursor.getInt(0),cursor.getDouble(1),cursor.getDouble(2));

                }
            }
            cursor.close();

        }catch (Exception e){

        }
        return resultado;

    }
    /**
     * Upserts by key_id: every row with that key_id is updated, and a new row is inserted only
     * when none matched. Each value is stored as a string through +"", including numbers. Example:
     * saving key_id 7 twice leaves one row holding the second call's fields.
     */
    public void insertarTipoDeTarifario(TipoDeTarifarios tipoDeTarifarios){
        cv = new ContentValues();
        cv.put("key_id", tipoDeTarifarios.getKey_id()+"");
        cv.put("tipo", tipoDeTarifarios.getTipo()+"");
        cv.put("nombre", tipoDeTarifarios.getNombre()+"");
        cv.put("monto", tipoDeTarifarios.getMonto()+"");
        cv.put("rango", tipoDeTarifarios.getRango()+"");
        cv.put("lat", tipoDeTarifarios.getLat()+"");
        cv.put("lng", tipoDeTarifarios.getLng()+"");
        long actualiza=nDb.update(tbTarifarioTipo,cv,"key_id = ?",new String[]{tipoDeTarifarios.getKey_id()+""});
        if (actualiza==0){
            nDb.insert(tbTarifarioTipo, null, cv);
        }
    }
    public ArrayList<TipoDeTarifarios> getTipoDeTarifarios(){
        // Columns are selected in the order the TipoDeTarifarios constructor takes them, with
        // rango last although it is stored before lat and lng; monto, lat, lng and rango are text
        // read with getDouble.
        cursor=nDb.rawQuery("select id, key_id, tipo, nombre, monto, lat, lng, rango from "+tbTarifarioTipo,new String[]{});
        tiposDeTarifarios=new ArrayList<TipoDeTarifarios>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            if (!cursor.getString(0).isEmpty()){
                tiposDeTarifarios.add(new TipoDeTarifarios(cursor.getInt(0),cursor.getString(1),cursor.getInt(2),cursor.getString(3),cursor.getDouble(4),cursor.getDouble(5),cursor.getDouble(6),cursor.getDouble(7)));
            }
            cursor.moveToNext();
        }

        return tiposDeTarifarios;

    }

    public void eliminarTipoDeTarifarios(){
        nDb.execSQL("delete from "+tbTarifarioTipo+";");
    }

    /**
     * Same key_id upsert as insertarTipoDeTarifario, applied to the four fields of a
     * TarifaAdicional, each stored as a string.
     */
    public void insertarTarifarioAdicional(TarifaAdicional tarifaAdicional){
        cv = new ContentValues();
        cv.put("key_id", tarifaAdicional.getKey_id()+"");
        cv.put("tipo", tarifaAdicional.getTipo()+"");
        cv.put("nombre", tarifaAdicional.getNombre()+"");
        cv.put("monto", tarifaAdicional.getMonto()+"");
        long actualiza=nDb.update(tbTarifasAdicionales,cv,"key_id = ?",new String[]{tarifaAdicional.getKey_id()+""});
        if (actualiza==0){
            nDb.insert(tbTarifasAdicionales, null, cv);
        }
    }

    /**
     * The row id is selected but not passed on; the constructor receives key_id, tipo, nombre and
     * monto, with monto converted from text by getDouble.
     */
    public ArrayList<TarifaAdicional> getTarifaAdicionales(){
        tarifaAdicionales=new ArrayList<TarifaAdicional>();
        cursor=nDb.rawQuery("select id, key_id, tipo, nombre, monto from "+tbTarifasAdicionales,new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            if (!cursor.getString(0).isEmpty()){
                tarifaAdicionales.add(new TarifaAdicional(cursor.getString(1),cursor.getInt(2),cursor.getString(3),cursor.getDouble(4)));
            }
            cursor.moveToNext();
        }
        return tarifaAdicionales;
    }

    public void eliminarTarifarioAdicional(){
        nDb.execSQL("delete from "+tbTarifasAdicionales+";");
    }

    public void limpiarCoordenada(){
        nDb.execSQL("delete from "+tbCoordenada+";");
    }

    /**
     * Keeps one printers row. With an empty table it inserts and returns the new row id; otherwise
     * it delegates to modificar and returns the count of rows updated, which is 1 when the
     * existing row has id 1 and 0 otherwise.
     */
    public long insertar(Dispositivo dispositivo) {
        stmt = new ContentValues();
        stmt.put(columna[1], dispositivo.getNombre());
        stmt.put(columna[2], dispositivo.getDireccion());
        cursor = nDb.query(nombreTabla, columna, null, null, null, null, null);
        cursor.moveToFirst();
        boolean hayFilas = false;

        // Only existence matters here; the loop walks the cursor to its end without reading any
        // value.
        while (!cursor.isAfterLast()) {
            hayFilas = true;
            cursor.moveToNext();
        }
        if (!hayFilas) {
            long insertId = nDb.insert(nombreTabla, null, stmt);
            return insertId;
        } else {
            return modificar(dispositivo);
        }


    }

    /**
     * Returns direccion from the last row visited, or an empty string when the table is empty;
     * since insertar keeps a single row, this is normally that row's value.
     */
    public String getDispositivo() {
        String direccion = "";
        cursor = nDb.query(nombreTabla, columna, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            direccion = cursor.getString(2);
            cursor.moveToNext();
        }
        return direccion;
    }

    public int modificar(Dispositivo dispositivo) {
        stmt = new ContentValues();
        stmt.put(columna[1], dispositivo.getNombre());
        stmt.put(columna[2], dispositivo.getDireccion());

        // Targets id 1 only, the id the first insert into an empty autoincrement table receives.
        return nDb.update(nombreTabla, stmt, columna[0] + "=" + 1, null);


    }
    /**
     * Plain insert with no duplicate check; returns the new row id, or -1 when the insert fails,
     * as SQLiteDatabase.insert does.
     */
    public long insertarTjta(Tjtas tjtas) {
        stmt = new ContentValues();
        stmt.put("mbn", tjtas.getMbn());
        stmt.put("dms", tjtas.getDms());
        stmt.put("mns", tjtas.getMns());
        stmt.put("nms", tjtas.getNms());
        stmt.put("mox", tjtas.getMox());
        long insertId = nDb.insert(tbTja, null, stmt);

        return insertId;

    }

    /**
     * The id is read as a string and passed first, followed by the five stored fields in column
     * order.
     */
    public ArrayList<Tjtas> getTjas() {
        cursor = nDb.rawQuery("select id, mbn, dms, mns, nms, mox from " + tbTja, new String[]{});
        ArrayList<Tjtas> resultado = new ArrayList<Tjtas>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (!cursor.getString(0).isEmpty()) {
                resultado.add(new Tjtas(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
            }
            cursor.moveToNext();
        }
        return resultado;

    }

    /**
     * Updates the row whose id matches the object's id. mox is not put, so its stored value is
     * kept; the result is the number of rows changed, 0 when the id is not found.
     */
    public long actualizarTjta(Tjtas tjtas) {
        stmt = new ContentValues();
        stmt.put("mbn", tjtas.getMbn());
        stmt.put("dms", tjtas.getDms());
        stmt.put("mns", tjtas.getMns());
        stmt.put("nms", tjtas.getNms());


        return nDb.update(tbTja, stmt, "id=" + tjtas.getId(), null);


    }
    /**
     * Returns 0 without saving when the name, with "Dirección" removed and trimmed, equals "a
     * guardar"; for example "Dirección a guardar" becomes "a guardar" and is skipped.
     */
    public long insertarDireccion(Direccion direccion) {
        if (direccion.getNombre().replace("Dirección","").trim().equals("a guardar")){
            return 0;
        }
        long insertId = 0;
        // tipo 0 saves nothing and returns 0; tipo 1 and tipo 2 each keep a single address; any
        // other tipo appends a new row.
        switch (direccion.getTipo()){
            case 0:
                break;
            case 1:
                try {

                    // Only the first row with tipo 1 is considered, so if several exist, only that
                    // one is updated.
                    cursor = nDb.rawQuery("select id, nombre, lat, lng, tipo from " + tbDirecciones + " where tipo = 1", new String[]{});
                    Direccion guardada =null;
                    if (cursor.moveToNext()) {
                        if (!cursor.getString(0).isEmpty()) {
                            guardada = new Direccion(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
                        }
                    }
                    cursor.close();
                    if (guardada==null){
                        Log.e("DireccionRes","Nue");
                        stmt = new ContentValues();
                        stmt.put("nombre", direccion.getNombre());
                        // Coordinates are stored as decimal strings in text columns and read back
                        // elsewhere with getDouble.
                        stmt.put("lat", String.valueOf(direccion.getLat()));
                        stmt.put("lng", String.valueOf(direccion.getLng()));
                        stmt.put("tipo", direccion.getTipo());
                        insertId = nDb.insert(tbDirecciones, null, stmt);
                    }else {
                        Log.e("DireccionRes","Update "+guardada.getId());
                        stmt = new ContentValues();
                        stmt.put("nombre", direccion.getNombre());
                        stmt.put("lat", String.valueOf(direccion.getLat()));
                        stmt.put("lng", String.valueOf(direccion.getLng()));
                        // tipo is not put because the matched row already has tipo 1; the result
                        // is the update count, 1 for an existing id.
                        insertId = nDb.update(tbDirecciones, stmt,"id="+guardada.getId(),null);
                    }

                }catch (Exception e){
                    Log.e("DireccionesDB",""+e.getMessage());
                }
                // Logged on every tipo 1 call, including after a caught exception, where insertId
                // may still be 0.
                Log.e("DireccionRes",""+insertId);

                break;
            case 2:
                try {
                    Direccion guardada =null;
                    // Same single-slot logic as the tipo 1 branch, applied to tipo 2.
                    cursor = nDb.rawQuery("select id, nombre, lat, lng, tipo from " + tbDirecciones + " where tipo = 2", new String[]{});
                    if (cursor.moveToNext()) {
                        if (!cursor.getString(0).isEmpty()) {
                            guardada = new Direccion(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
                        }
                    }
                    cursor.close();
                    if (guardada==null){
                        stmt = new ContentValues();
                        stmt.put("nombre", direccion.getNombre());
                        stmt.put("lat", String.valueOf(direccion.getLat()));
                        stmt.put("lng", String.valueOf(direccion.getLng()));
                        stmt.put("tipo", direccion.getTipo());
                        insertId = nDb.insert(tbDirecciones, null, stmt);
                    }else {
                        stmt = new ContentValues();
                        stmt.put("nombre", direccion.getNombre());
                        stmt.put("lat", String.valueOf(direccion.getLat()));
                        stmt.put("lng", String.valueOf(direccion.getLng()));
                        // The update count is not assigned, so a tipo 2 update returns 0 while a
                        // tipo 2 insert returns the new row id.
                        nDb.update(tbDirecciones,stmt,"id="+guardada.getId(),null);
                    }
                }catch (Exception e){

                }
                break;
            // Every other tipo, negative values included, inserts a new row each time, so these
            // addresses accumulate until eliminarDireccion removes them.
            default:
                stmt = new ContentValues();
                stmt.put("nombre", direccion.getNombre());
                stmt.put("lat", String.valueOf(direccion.getLat()));
                stmt.put("lng", String.valueOf(direccion.getLng()));
                stmt.put("tipo", direccion.getTipo());
                insertId = nDb.insert(tbDirecciones, null, stmt);
                break;
        }



        return insertId;

    }

    /**
     * Returns the first row with the given tipo, or null when none exists; this fits the
     * single-slot tipos 1 and 2 that insertarDireccion keeps.
     */
    public Direccion getDireccionesUnica(int tipo) {

        cursor = nDb.rawQuery("select id, nombre, lat, lng, tipo from " + tbDirecciones + " where tipo = "+tipo, new String[]{});
        Direccion direccion =null;
        if (cursor.moveToNext()) {
            if (!cursor.getString(0).isEmpty()) {
                direccion = new Direccion(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
            }
        }
        cursor.close();
        return direccion;

    }

    /**
     * Looks up one address by its row id; returns null when no row has that id.
     */
    public Direccion getDireccionesId(int id) {

        cursor = nDb.rawQuery("select id, nombre, lat, lng, tipo from " + tbDirecciones + " where id = "+id, new String[]{});
        Direccion direccion =null;
        if (cursor.moveToNext()) {
            if (!cursor.getString(0).isEmpty()) {
                direccion = new Direccion(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
            }
        }
        cursor.close();
        return direccion;

    }


    /**
     * Returns every saved address of every tipo, in query order, as a new list.
     */
    public ArrayList<Direccion> getDirecciones() {

        cursor = nDb.rawQuery("select id, nombre, lat, lng, tipo from " + tbDirecciones, new String[]{});
        ArrayList<Direccion> resultado = new ArrayList<Direccion>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (!cursor.getString(0).isEmpty()) {
                resultado.add(new Direccion(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4)));
            }
            cursor.moveToNext();
        }
        return resultado;

    }

    /**
     * Deletes the address with this row id; an id with no row deletes nothing.
     */
    public void eliminarDireccion(int id){
        nDb.execSQL("delete from "+tbDirecciones+" where id = "+id+";");
    }
    /**
     * Saves the driver profile in row 1. uid and idmei are left out when null, so an update keeps
     * their stored values instead of clearing them. Returns 1 when row 1 was updated or inserted,
     * since the insert sets id 1 and insert returns that row id, and -1 when the insert fails.
     */
    public int guardarChofer(RegistroTaxista registroTaxista){
        cv = new ContentValues();
        cv.put("id_rem", registroTaxista.getId());
        if (registroTaxista.getUid() != null) {
            cv.put("uid", registroTaxista.getUid());
        }

        cv.put("nombre", registroTaxista.getNombre());
        cv.put("apellido", registroTaxista.getApellido());
        cv.put("email", registroTaxista.getEmail());
        cv.put("telefono", registroTaxista.getTelefono());
        cv.put("foto", registroTaxista.getUrlFoto());
        cv.put("carro", registroTaxista.getUrlCarro());
        cv.put("unidad", registroTaxista.getUnidad());
        cv.put("vehiculo", registroTaxista.getVehiculo());
        cv.put("modelo", registroTaxista.getModelo());
        cv.put("color", registroTaxista.getColor());
        cv.put("anio", registroTaxista.getAnio());
        cv.put("matricula", registroTaxista.getMatricula());
        cv.put("tipo_vehiculo", registroTaxista.getTipoDeVehiculo());
        if (registroTaxista.getIdmei()!=null){
            cv.put("idmei",registroTaxista.getIdmei());
        }
        int actualizado = nDb.update(tbPerfilChofer, cv, "id = 1", null);
        if (actualizado == 0) {
            cv.put("id", 1);
            actualizado = (int) nDb.insert(tbPerfilChofer, null, cv);
        }
        return actualizado;
    }


    /**
     * Reads driver row 1; the stored uid goes to setId and id_rem goes to setId_remo. Returns null
     * when there is no row, when uid is empty, or when uid is NULL, because getString then returns
     * null and the exception from isEmpty is caught.
     */
    public RegistroTaxista getChofer() {
        RegistroTaxista taxista =null;
        try {
            cursor = nDb.rawQuery("select uid, id_rem, nombre, apellido, email, telefono, foto, carro, unidad, vehiculo, modelo, color, anio, matricula, tipo_vehiculo, idmei from " + tbPerfilChofer + " where id = 1", new String[]{});

            if (cursor.moveToNext()) {
                if (!cursor.getString(0).isEmpty()) {
                    taxista = new RegistroTaxista();
                    taxista.setId(cursor.getString(0));
                    taxista.setId_remo(cursor.getInt(1));
                    taxista.setNombre(cursor.getString(2));
                    taxista.setApellido(cursor.getString(3));
                    taxista.setEmail(cursor.getString(4));
                    taxista.setTelefono(cursor.getString(5));
                    taxista.setUrlFoto(cursor.getString(6));
                    taxista.setUrlCarro(cursor.getString(7));
                    taxista.setUnidad(cursor.getInt(8));
                    taxista.setVehiculo(cursor.getString(9));
                    taxista.setModelo(cursor.getString(10));
                    taxista.setColor(cursor.getString(11));
                    taxista.setAnio(cursor.getInt(12));
                    taxista.setMatricula(cursor.getString(13));
                    taxista.setTipoDeVehiculo(cursor.getInt(14));
                    taxista.setIdmei(cursor.getString(15));

                }
            }
            cursor.close();
        }catch (Exception e){

        }

        return taxista;
    }

    /**
     * Clears both the driver and the client profile tables, so getChofer and getCliente return
     * null afterwards.
     */
    public void eliminarRegistros(){
        nDb.execSQL("delete from "+tbPerfilChofer+";");
        nDb.execSQL("delete from "+tbPerfilClte+";");
    }

    /**
     * Same row-1 pattern as guardarChofer for the client: getId supplies uid and getId_rem
     * supplies id_rem. A null uid or idmei is left out so updates keep the stored values; returns
     * 1 on success and -1 when the insert fails.
     */
    public int guardarCliente(RegistroCliente registroCliente){
        cv = new ContentValues();
        cv.put("id_rem", registroCliente.getId_rem());
        if (registroCliente.getId()!=null){
            cv.put("uid",registroCliente.getId());
        }
        cv.put("nombre", registroCliente.getNombre());
        cv.put("apellido", registroCliente.getApellido());
        cv.put("email", registroCliente.getEmail());
        cv.put("telefono", registroCliente.getTelefono());
        cv.put("foto", registroCliente.getFoto());
        if (registroCliente.getIdmei()!=null){
            cv.put("idmei",registroCliente.getIdmei());
        }
        int actualizado = nDb.update(tbPerfilClte, cv, "id = 1", null);
        if (actualizado == 0) {
            cv.put("id", 1);
            actualizado=(int) nDb.insert(tbPerfilClte, null, cv);
        }
        return actualizado;
    }

    /**
     * Builds a PerfilCliente from row 1; returns null when the row is missing or uid is empty or
     * NULL, and logs any read error.
     */
    public PerfilCliente getCliente() {
        PerfilCliente registroCliente =null;
        try {
            cursor = nDb.rawQuery("select uid, id_rem, nombre, apellido, email, telefono, foto, idmei from " + tbPerfilClte + " where id = 1", new String[]{});
            if (cursor.moveToNext()) {
                if (!cursor.getString(0).isEmpty()) {
                    registroCliente = new PerfilCliente();
                    registroCliente.setId(cursor.getString(0));
                    registroCliente.setId_rem(cursor.getInt(1));
                    registroCliente.setNombre(cursor.getString(2));
                    registroCliente.setApellido(cursor.getString(3));
                    registroCliente.setEmail(cursor.getString(4));
                    registroCliente.setTelefono(cursor.getString(5));
                    registroCliente.setFoto(cursor.getString(6));
                    registroCliente.setIdmei(cursor.getString(7));

                }
            }
            cursor.close();
        }catch (Exception e){
            Log.e("ElCLTEORR",""+e.getMessage());
        }


        return registroCliente;

    }



    /**
     * Static nested helper that owns the schema; it reads the outer class's static table names,
     * database name and version.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        /**
         * Field rather than local so the finally block in existsColumnInTable can close whichever
         * cursor was opened.
         */
        private Cursor mCursor;

        public DBHelper(Context context) {
            // dbNombre must already be set by the outer class's constructor, or the helper opens
            // with whatever static value it holds.
            super(context, dbNombre,
                    null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Message ids are UNIQUE, which is why guardarMensajes checks for an existing id
            // before inserting.
            db.execSQL("create table if not exists " + tbMensaje + "(id text UNIQUE, tipo integer not null, estado integer, mensaje text, fecha text not null,modo integer not null);");
            db.execSQL("create table if not exists " + tbTipo + "(id integer primary key autoincrement, tipo integer not null, estado integer);");
            db.execSQL("create table if not exists " + nombreTabla + " (id integer primary key autoincrement, nombre text not null, direccion text not null)");
            db.execSQL("create table if not exists " + tbDormido + " (id integer primary key autoincrement, fecha text not null)");
            // estado, sonido and vibrador default to 1 when a setter inserts the row writing only
            // one column; km has no default and starts as NULL.
            db.execSQL("create table if not exists " + tbConfig + " (id integer primary key autoincrement, estado integer default 1, sonido integer default 1, vibrador integer default 1, km text);");
            db.execSQL("create table if not exists " + tbRecorrido + " (id integer primary key autoincrement, lat text, lng text);");
            db.execSQL("create table if not exists " + tbTja + " (id integer primary key autoincrement, mbn text, dms text, mns text, nms text, mox integer, estado integer default 1);");
            db.execSQL("create table if not exists " + tbDirecciones + " (id integer primary key autoincrement, nombre text, lat text, lng text, tipo integer);");
            db.execSQL("create table if not exists " + tbTiempoDeServicio + " (id integer primary key autoincrement, tiempo text);");
            db.execSQL("create table if not exists " + tbCoordenada + " (id integer primary key autoincrement, lat text, lng text);");
            db.execSQL("create table if not exists " + tbPerfilClte + " (id integer primary key autoincrement, id_rem integer, uid text, nombre text, apellido text, email text, telefono text, foto text, idmei text, empresa text  );");
            db.execSQL("create table if not exists " + tbPerfilChofer + " (id integer primary key autoincrement, id_rem integer, uid text, nombre text, apellido text, email text, telefono text, foto text, carro text, unidad integer, empresa text, vehiculo text, modelo text, color text, anio integer, matricula text, tipo_vehiculo integer, idmei text );");
            db.execSQL("create table if not exists " + tbTarifasAdicionales + " (id integer primary key autoincrement, key_id text, tipo integer, nombre text, monto text);");
            db.execSQL("create table if not exists " + tbTarifarioTipo + " (id integer primary key autoincrement, key_id text, tipo integer, nombre text, monto text, rango text, lat text, lng text);");
        }
        /**
         * Ignores the old and new version numbers: it re-runs the create statements, so any table
         * missing from an older schema is added, then adds columns older tables lack. Existing
         * rows are kept.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("create table if not exists " + tbMensaje + "(id text UNIQUE, tipo integer not null, estado integer, mensaje text, fecha text not null,modo integer not null);");
            db.execSQL("create table if not exists " + tbTipo + "(id integer primary key autoincrement, tipo integer not null, estado integer);");
            db.execSQL("create table if not exists " + nombreTabla + " (id integer primary key autoincrement, nombre text not null, direccion text not null)");
            db.execSQL("create table if not exists " + tbDormido + " (id integer primary key autoincrement, fecha text not null)");
            db.execSQL("create table if not exists " + tbConfig + " (id integer primary key autoincrement, estado integer default 1, sonido integer default 1, vibrador integer default 1, km text);");
            db.execSQL("create table if not exists " + tbRecorrido + " (id integer primary key autoincrement, lat text, lng text);");
            db.execSQL("create table if not exists " + tbTja + " (id integer primary key autoincrement, mbn text, dms text, mns text, nms text, mox integer, estado integer default 1);");
            db.execSQL("create table if not exists " + tbDirecciones + " (id integer primary key autoincrement, nombre text, lat text, lng text, tipo integer);");
            db.execSQL("create table if not exists " + tbTiempoDeServicio + " (id integer primary key autoincrement, tiempo text);");
            db.execSQL("create table if not exists " + tbCoordenada + " (id integer primary key autoincrement, lat text, lng text);");
            db.execSQL("create table if not exists " + tbPerfilClte + " (id integer primary key autoincrement, id_rem integer, uid text, nombre text, apellido text, email text, telefono text, foto text, idmei text,empresa text );");
            db.execSQL("create table if not exists " + tbPerfilChofer + " (id integer primary key autoincrement, id_rem integer, uid text,nombre text, apellido text, email text, telefono text, foto text, carro text, unidad integer, empresa text, vehiculo text, modelo text, color text, anio integer, matricula text, tipo_vehiculo integer, idmei text);");
            db.execSQL("create table if not exists " + tbTarifasAdicionales + " (id integer primary key autoincrement, key_id text, tipo integer, nombre text, monto text);");
            db.execSQL("create table if not exists " + tbTarifarioTipo + " (id integer primary key autoincrement, key_id text, tipo integer, nombre text, monto text, rango text, lat text, lng text);");
            // Each column is checked first because SQLite's ALTER TABLE ADD COLUMN fails when the
            // column already exists, which would abort the upgrade.
            if (!existsColumnInTable(db, tbConfig, "km")) {
                db.execSQL("alter table " + tbConfig + " add column km text");
            }
            if (!existsColumnInTable(db, tbPerfilChofer, "uid")) {
                db.execSQL("alter table " + tbPerfilChofer + " add column uid text");
            }

            if (!existsColumnInTable(db, tbPerfilChofer, "idmei")) {
                db.execSQL("alter table " + tbPerfilChofer + " add column idmei text");
            }
            if (!existsColumnInTable(db, tbPerfilClte, "empresa")) {
                db.execSQL("alter table " + tbPerfilClte + " add column empresa text");
            }

        }
        /**
         * A false result, including one caused by an exception, makes onUpgrade run the matching
         * ALTER TABLE.
         */
        protected boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
            mCursor = null;
            try {
                // Query no rows, only the column layout
                mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

                // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
                if (mCursor.getColumnIndex(columnToCheck) != -1)
                    return true;
                else
                    return false;

            } catch (Exception Exp) {
                // Something went wrong. Missing the database? The table?
                return false;
            } finally {
                // Closed in finally so the cursor is released whether the method returns true,
                // returns false, or catches an exception.
                if (mCursor != null) mCursor.close();
            }
        }

    }
}
