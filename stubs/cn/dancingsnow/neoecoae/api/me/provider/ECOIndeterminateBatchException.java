// Stand-in for NeoECOAE's ECOIndeterminateBatchException: a batch push whose outcome is unknown, so its job must not go on blindly.
package cn.dancingsnow.neoecoae.api.me.provider;

public class ECOIndeterminateBatchException extends RuntimeException {
    public ECOIndeterminateBatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
