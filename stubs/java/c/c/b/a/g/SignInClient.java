// Stand-in for the sign-in client: no sign-in service here, so signing out and revoking complete at once.
package c.c.b.a.g;

public class SignInClient {

  public d<Void> signOut() {
    return new d<Void>();
  }

  public d<Void> revokeAccess() {
    return new d<Void>();
  }
}
