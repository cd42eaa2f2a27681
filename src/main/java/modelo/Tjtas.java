/*
 * Holds one card record as six Strings, id plus the five fields described beside them, with
 * getters and setters and no validation.
 */
package modelo;

public class Tjtas {

    private String id;
    private String mbn;   //Marca de la tarjeta
    private String dms;  //Mes expira
    private String mns;  //Año expira
    private String nms;  //Número
    private String mox;  //Default

    public Tjtas() {
    }

    /**
     * Arguments follow field order id, mbn, dms, mns, nms, mox. Since all are Strings, swapping
     * dms and mns still compiles and is stored unchanged, and values such as "05" keep their
     * leading zero.
     */
    public Tjtas(String id, String mbn, String dms, String mns, String nms, String mox) {
        this.id = id;
        this.mbn = mbn;
        this.dms = dms;
        this.mns = mns;
        this.nms = nms;
        this.mox = mox;
    }

    public String getMbn() {
        return mbn;
    }

    public void setMbn(String mbn) {
        this.mbn = mbn;
    }

    public String getDms() {
        return dms;
    }

    public void setDms(String dms) {
        this.dms = dms;
    }

    public String getMns() {
        return mns;
    }

    public void setMns(String mns) {
        this.mns = mns;
    }

    public String getNms() {
        return nms;
    }

    public void setNms(String nms) {
        this.nms = nms;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMox() {
        return mox;
    }

    public void setMox(String mox) {
        this.mox = mox;
    }
}
