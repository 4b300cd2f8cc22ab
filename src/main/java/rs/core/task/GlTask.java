package rs.core.task;

/** A task that work on the GL thread ends with done(). */
public class GlTask extends ManualTask {
}
