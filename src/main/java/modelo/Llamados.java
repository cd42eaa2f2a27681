/*
 * Holds four boxed Double values, L1 to L4, with getters and setters. Each is null until set, so
 * unboxing a getter result into a double before then throws NullPointerException.
 */
package modelo;

public class Llamados {

    private Double L1;
    private Double L2;
    private Double L3;
    private Double L4;

    public Llamados(){

    }

    public Double getL1() {
        return L1;
    }

    public void setL1(Double l1) {
        L1 = l1;
    }

    public Double getL2() {
        return L2;
    }

    public void setL2(Double l2) {
        L2 = l2;
    }

    public Double getL3() {
        return L3;
    }

    public void setL3(Double l3) {
        L3 = l3;
    }

    public Double getL4() {
        return L4;
    }

    public void setL4(Double l4) {
        L4 = l4;
    }
}
