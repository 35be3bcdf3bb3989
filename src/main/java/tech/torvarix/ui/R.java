package tech.torvarix.ui;

public final class R {
    private R() {}
}
