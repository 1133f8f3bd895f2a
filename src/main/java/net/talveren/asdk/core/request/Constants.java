package net.talveren.asdk.core.request;

/**
 * Request constants: how a request is signed and which HTTP verb it uses.
 */
public final class Constants {
    public enum OAUTH_TYPE {
        _NONE, _2LEGGED, _3LEGGED
    }

    public enum HTTP_METHOD {
        GET, POST, PUT, DELETE
    }

    private Constants() {
    }
}
