package go.installer.gojni;

public final class R {

private R()  {
}

}
