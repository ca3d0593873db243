/*
 * Ties engine use and the foreground service to a single owner. acquire runs begin and then start,
 * and records the owner only if both succeed; on failure it undoes both. release runs stop and
 * then end for the current owner and always clears it. All methods are synchronized, and after
 * close every acquire fails.
 */
package jp.dorterel.app.synth;

import android.content.Context;

import jp.dorterel.app.TtsForegroundService;
import jp.dorterel.app.server.ServerController;

/**
 * エンジンの利用開始・終了と前景サービスの起動・停止を、一人の所有者に結びつけるゲート。
 */
public final class EngineSession {
  private final Runnable begin;
  private final Runnable start;
  private final Runnable stop;
  private final Runnable end;
  private Object owner;
  private boolean closed;

  /** アプリのサーバ制御と前景サービスにつないだセッションを作る。 */
  public static EngineSession forApp(Context context, ServerController controller) {
    // The service calls use the application context, not the context passed in.
    Context app = context.getApplicationContext();
    return new EngineSession(
        controller::beginUse,
        () -> TtsForegroundService.start(app),
        () -> TtsForegroundService.stop(app),
        controller::endUse);
  }

  public EngineSession(Runnable begin, Runnable start, Runnable stop, Runnable end) {
    this.begin = begin;
    this.start = start;
    this.stop = stop;
    this.end = end;
  }

  public synchronized void acquire(Object owner) {
    if (closed) throw new IllegalStateException("画面は終了しています");
    // Any second acquire fails, even one from the current owner.
    if (this.owner != null) throw new IllegalStateException("別の処理を実行中です");
    // If begin throws, nothing was started and the exception passes out unchanged.
    begin.run();
    try {
      start.run();
      this.owner = owner;
    } catch (RuntimeException | Error e) {
      // Undo both sides; the original failure is rethrown with cleanup failures suppressed.
      try {
        stop.run();
      } catch (RuntimeException | Error cleanup) {
        e.addSuppressed(cleanup);
      }
      try {
        end.run();
      } catch (RuntimeException | Error cleanup) {
        e.addSuppressed(cleanup);
      }
      throw e;
    }
  }

  public synchronized void release(Object owner) {
    // Owners are compared by identity; a null owner never releases anything.
    if (this.owner != owner || owner == null) return;
    try {
      stop.run();
    } finally {
      try {
        // end runs even if stop throws, and the owner is cleared even if end throws.
        end.run();
      } finally {
        this.owner = null;
      }
    }
  }

  public synchronized boolean isHeld() {
    return owner != null;
  }

  /** 所有者を問わず、保持中のセッションを解放する。 */
  public synchronized void abort() { if (owner != null) release(owner); }

  /**
   * After closing, acquire throws; if nothing is held, the release call does nothing.
   */
  public synchronized void close() {
    closed = true;
    release(owner);
  }
}
