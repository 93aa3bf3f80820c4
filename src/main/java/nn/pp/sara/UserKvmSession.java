/*
 * A value holder with a single exclusive flag, set at construction.
 */
package nn.pp.sara;

class UserKvmSession {
  boolean exclusive;

  UserKvmSession(boolean exclusive) {
    this.exclusive = exclusive;
  }
}
