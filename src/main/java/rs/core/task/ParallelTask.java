package rs.core.task;

/** A task that ends with done() once the parallel work it stands for is over. */
public class ParallelTask extends ManualTask {
}
