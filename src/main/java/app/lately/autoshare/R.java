package app.lately.autoshare;

public final class R {

    private R() {}
}
