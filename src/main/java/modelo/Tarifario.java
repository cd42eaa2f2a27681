package modelo;

// Only the type of an unused field in FirebaseServicioClte; no member is used.
public class Tarifario {
}
