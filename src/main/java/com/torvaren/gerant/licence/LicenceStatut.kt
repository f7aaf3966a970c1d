package com.torvaren.gerant.licence

/** What the licence server says of this install. Only ACTIVE and HORS_LIGNE_TOLERE open the app. */
sealed class LicenceStatut {
    /** The server grants the licence (its end date is kept). */
    object ACTIVE : LicenceStatut()

    /** The server can't be reached, but an end date it granted earlier is still ahead. */
    object HORS_LIGNE_TOLERE : LicenceStatut()

    /** The server's end date has passed. */
    object EXPIREE : LicenceStatut()

    /** The server refuses this install; raison is its message. */
    data class REFUSEE(val raison: String) : LicenceStatut()

    /** The server can't be reached and no end date it granted is still ahead. */
    object SERVEUR_INJOIGNABLE : LicenceStatut()
}
