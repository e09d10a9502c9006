package ralnerex;

/**
 * Test-only: saves in the TokenVault of -Dastra.data.dir the session sign-in leaves for an account
 * that owns the game ("Steve"), so launches can be tried against the stand-ins. The launcher itself
 * gets such a session only by signing in.
 */
public final class SignedInSession {
    private SignedInSession() {}

    static Models.AuthSession owner() {
        Models.AuthSession session = new Models.AuthSession();
        session.mcAccessToken = "token"; session.uuid = "0f0e0d0c0b0a09080706050403020100"; session.username = "Steve";
        session.mcExpiresAt = System.currentTimeMillis() + 3_600_000L; session.ownsGame = true;
        return session;
    }

    public static void main(String[] args) {
        AppPaths paths = new AppPaths();
        new TokenVault(paths).save(owner());
        System.out.println("Saved a signed-in session for Steve (valid 1 h) in " + paths.root());
    }
}
