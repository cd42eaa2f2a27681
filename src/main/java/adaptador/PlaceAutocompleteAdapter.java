package adaptador;

// Only the type of an unused field in FragmentMapaCliente; no member is used.
public class PlaceAutocompleteAdapter {
}
