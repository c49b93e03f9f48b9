/*
 * Maps HTTP statuses and negative app-level codes to outcomes, each with a French user message.
 * The two success values carry null text, and fromInt turns a raw code back into a constant.
 */
package sky.tech.skywalkermobile.networkmanager;

import java.net.HttpURLConnection;

public enum ResponseCode {
	SUCCESS(HttpURLConnection.HTTP_OK, null),
	LOGIN_SIGNIN_SUCCESS(HttpURLConnection.HTTP_MOVED_TEMP, null),
	FORBIDDEN(HttpURLConnection.HTTP_FORBIDDEN, "Accès limité aux utilisateurs enregistrés"),
	NOMORERIDES(HttpURLConnection.HTTP_PAYMENT_REQUIRED, "Votre nombre de ride restant est à 0 ! Rendez-vous sur le site pour acheter un pack."),
	UNKNOWN_ERROR(-1, "Erreur inconnue"),
	COOKIES_DISABLED(-2, "Problème de connexion : les cookies semblent désactivés"),
	HTTP_TIMEOUT(-3, "Impossible de se connecter"),
	HTTPS_TIMEOUT(-4, "Impossible de se connecter"),
	UNKNOWN_SSL(-5, "Le certificat présenté par le serveur est inconnu"),
	UNKNOWN_SSL_HOSTNAME(-6, "Le certificat présenté par le serveur semble incorrect : le nom d'hôte ne correspond pas"),
	NON_JSON_CONTENT_TYPE(-7, "Réponse incorrecte"),
	BAD_CREDENTIALS(-8, "Nom d'utilisateur ou mot de passe incorrect"),
	NOT_STARTED_FLIGHT(-9, "Ride non démarré"),
	PARTIAL_SYNCHRONIZATION(-10, "Un ou plusieurs Rides n'ont pas été synchronisés");
	
	private final int value;
	/**
	 * Not final: setText replaces the message on the shared enum constant, so the new text is seen
	 * by every user of that constant in the process.
	 */
	private String text;
	
	private ResponseCode(int value, String text)
	{
		this.value = value;
		this.text = text;
	}
	
	/**
	 * Searches linearly in declaration order, so the first constant with a matching value wins. A
	 * code with no match, such as 500, gives UNKNOWN_ERROR.
	 */
	public static ResponseCode fromInt(int value)
	{
        for (ResponseCode responseCode : ResponseCode.values())
        {
            if (value == responseCode.value)
            {
                return responseCode;
            }
        }
        return UNKNOWN_ERROR;
    }
	
	public final String getText() {
		return text;
	}
	
	public final void setText(String text) {
		this.text = text;
	}
}
