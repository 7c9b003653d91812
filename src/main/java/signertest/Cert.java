package signertest;

/**
 * The certificate list that Signer.exe prints with -lj, as Gson fills it. "error" is "0" when
 * the aliases were read.
 */
public class Cert 
{

    String error;
    /**
     * Gson leaves this null when the output has no arrAlias key.
     */
    String[] arrAlias;
}
