/*
 * Keeps the signed-in session in private preferences, with both tokens sealed by the given
 * SecretBox, and also holds it in memory so later reads skip storage. A generation counter goes up
 * on every clear and full save, so callers that captured identityGeneration get stale work
 * rejected by getIfCurrent, saveIfCurrent and clearIfCurrent. A separate random identity anchor is
 * replaced on sign-out and on each new save, and saveDurablyIfAnchorCurrent compares it before
 * writing. Public methods are synchronized on the instance, so each check and its write happen as
 * one step.
 */
package com.bratevel.app.data

import android.content.Context
import java.util.UUID

class SessionStore(c: Context, private val box: SecretBox) {
    private val p = c.getSharedPreferences("rumi_session", Context.MODE_PRIVATE)
    /**
     * Null means get() must rebuild the session from preferences.
     */
    @Volatile private var cached: Session? = null
    private var cachedIdentityAnchor: String? = null
    /**
     * Kept only in memory, so it starts at zero for each new instance; callers compare it to
     * detect a clear or save that happened in between.
     */
    private var generation: Long = 0L

    private fun rotateIdentityAnchor() {
        val anchor = UUID.randomUUID().toString()
        p.edit().putString("identity_anchor", anchor).commit()
        cachedIdentityAnchor = anchor
    }

    /**
     * Updates memory before disk and swallows write failures, so the in-memory session stays in
     * effect even if sealing or commit fails.
     */
    private fun write(s: Session) {
        cached = s
        try {
            writePersistent(s)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the result of commit. A null telegramId is stored as 0, which get() turns back into
     * null. An optional anchor goes into the same commit as the session.
     */
    private fun writePersistent(s: Session, identityAnchor: String? = null): Boolean = p.edit()
        .putString("a", box.seal(s.accessToken))
        .also { e ->
            if (s.refreshToken != null) e.putString("r", box.seal(s.refreshToken)) else e.remove("r")
        }
        .putLong("exp", s.accessExpiresAt)
        .putLong("uid", s.userId)
        .putString("email", s.email)
        .putLong("tg", s.telegramId ?: 0)
        .putString("un", s.username)
        .putString("fn", s.firstName)
        .also { e -> identityAnchor?.let { e.putString("identity_anchor", it) } }
        .commit()

    @Synchronized
    fun get(): Session? {
        cached?.let { return it }
        val refresh = p.getString("r", null)?.let { box.open(it) }
        // With no stored access token there is no session, whatever other keys remain.
        val accessToken = p.getString("a", null)?.let { box.open(it) } ?: return null
        val session = Session(
            accessToken = accessToken,
            refreshToken = refresh,
            accessExpiresAt = p.getLong("exp", 0),
            userId = p.getLong("uid", 0),
            email = p.getString("email", null),
            telegramId = p.getLong("tg", 0).takeIf { it != 0L },
            username = p.getString("un", null),
            firstName = p.getString("fn", null),
        )
        cached = session
        return session
    }

    @get:Synchronized
    val identityGeneration: Long
        get() = generation

    @Synchronized
    fun getIfCurrent(expectedGeneration: Long): Session? =
        if (generation == expectedGeneration) get() else null

    @Synchronized
    fun getIdentityAnchor(): String {
        cachedIdentityAnchor?.let { return it }
        p.getString("identity_anchor", null)?.let {
            cachedIdentityAnchor = it
            return it
        }
        val anchor = UUID.randomUUID().toString()
        // check throws when commit returns false, so callers never receive an anchor that was not
        // saved.
        check(p.edit().putString("identity_anchor", anchor).commit()) { "Не удалось сохранить состояние входа" }
        cachedIdentityAnchor = anchor
        return anchor
    }

    @Synchronized
    fun clear() {
        generation += 1L
        val anchor = UUID.randomUUID().toString()
        // Wipes every key, including tokens, and writes a fresh anchor in the same commit, so a
        // pending saveDurablyIfAnchorCurrent holding the old anchor then fails.
        p.edit().clear().putString("identity_anchor", anchor).commit()
        cachedIdentityAnchor = anchor
        cached = null
    }

    @Synchronized
    fun clearIfCurrent(expectedGeneration: Long): Boolean {
        if (generation != expectedGeneration) return false
        clear()
        return true
    }

    // Новое веб-состояние всегда получает новый anchor.
    @Synchronized
    fun save(r: AuthResponse, fallbackRefreshToken: String? = null) {
        // Makes earlier generations and anchors stale before writing, even though the session
        // write itself may fail silently.
        generation += 1L
        rotateIdentityAnchor()
        saveAuth(r, fallbackRefreshToken, previous = null)
    }

    // Сохраняет сессию только если текущий anchor совпадает с ожидаемым;
    // новый anchor записывается вместе с сессией.
    @Synchronized
    fun saveDurablyIfAnchorCurrent(
        r: AuthResponse,
        expectedIdentityAnchor: String,
        identityAnchor: String? = null,
    ): Boolean {
        // Rejects the save when the anchor changed since the caller read it, or when the response
        // lacks an access token, a refresh token or a positive user id.
        if (expectedIdentityAnchor != getIdentityAnchor() ||
            r.accessToken.isBlank() ||
            r.refreshToken.isNullOrBlank() ||
            (r.user?.id ?: 0L) <= 0L
        ) return false
        val session = sessionFromAuth(r, fallbackRefreshToken = null, previous = null)
        val nextAnchor = identityAnchor ?: UUID.randomUUID().toString()
        // Refuses an anchor equal to the expected one, so every successful save changes the anchor
        // and a repeated call with the same expectation fails.
        if (nextAnchor.isBlank() || nextAnchor.length > 256 || nextAnchor == expectedIdentityAnchor) return false
        return try {
            // Memory, anchor and generation change only after commit succeeds; a false commit or
            // an exception leaves all in-memory state as it was.
            if (!writePersistent(session, nextAnchor)) return false
            generation += 1L
            cachedIdentityAnchor = nextAnchor
            cached = session
            true
        } catch (_: Exception) {
            false
        }
    }

    @Synchronized
    fun saveIfCurrent(
        r: AuthResponse,
        expectedGeneration: Long,
        fallbackRefreshToken: String? = null,
    ): Boolean {
        if (generation != expectedGeneration) return false
        // Only refreshes an existing session; with none stored it returns false rather than
        // creating one.
        val previous = get() ?: return false
        saveAuth(r, fallbackRefreshToken, previous)
        return true
    }

    private fun saveAuth(r: AuthResponse, fallbackRefreshToken: String?, previous: Session?) {
        write(sessionFromAuth(r, fallbackRefreshToken, previous))
    }

    private fun sessionFromAuth(r: AuthResponse, fallbackRefreshToken: String?, previous: Session?): Session {
        val u = r.user
        // Missing values fall back to fallbackRefreshToken and then to previous values; for
        // example, expiresIn 3600 sets the expiry 3,600,000 ms after now.
        return Session(
            r.accessToken,
            r.refreshToken ?: fallbackRefreshToken ?: previous?.refreshToken,
            System.currentTimeMillis() + r.expiresIn * 1000,
            u?.id ?: previous?.userId ?: 0L,
            u?.email ?: previous?.email,
            u?.telegramId ?: previous?.telegramId,
            u?.username ?: previous?.username,
            u?.firstName ?: previous?.firstName,
        )
    }

    @Synchronized
    fun updateUser(u: UserDto) {
        // Replaces every profile field from u, nulls included, while tokens and expiry stay the
        // same; does nothing when no session exists.
        val cur = get() ?: return
        write(
            cur.copy(
                userId = u.id,
                email = u.email,
                telegramId = u.telegramId,
                username = u.username,
                firstName = u.firstName,
            ),
        )
    }
}
