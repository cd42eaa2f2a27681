package control;

public class CompararVersion {

    /**
     * Compares dotted numeric versions part by part, a missing part counting as 0.
     * Returns -1 when a is older than b, 1 when it is newer, 0 when they are equal.
     * For example ("1.2", "1.10") gives -1 and ("2.0", "2") gives 0.
     */
    public static int version(String a, String b) {
        String[] partesA = a.trim().split("\\.");
        String[] partesB = b.trim().split("\\.");
        int largo = Math.max(partesA.length, partesB.length);
        for (int i = 0; i < largo; i++) {
            int numA = i < partesA.length ? Integer.parseInt(partesA[i].trim()) : 0;
            int numB = i < partesB.length ? Integer.parseInt(partesB[i].trim()) : 0;
            if (numA < numB) {
                return -1;
            }
            if (numA > numB) {
                return 1;
            }
        }
        return 0;
    }
}
