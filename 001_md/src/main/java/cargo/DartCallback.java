/*
 * Receives the outcome code of a background renewal step.
 */
package cargo;

public interface DartCallback {

  void run(Code code);

  enum Code {
    OK, LOCAL_ERROR, REMOTE_ERROR
  }

}
