/**
 * Global switch read elsewhere; nothing in this file changes it.
 */
final class Flags {
  static boolean enabled = true;
}
