/**
 * Whether the pointer handlers of GameEngine pass touches on to Input; nothing changes it.
 */
final class Flags {
  static boolean enabled = true;
}
