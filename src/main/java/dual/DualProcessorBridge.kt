package dual

import processing.OutputHandle
import processing.ProcessorBridge
import util.Receiver
import java.util.concurrent.Executor

/** The bridge of the dual surface processor node. */
class DualProcessorBridge(executor: Executor, processor: Receiver<OutputHandle>) : ProcessorBridge(executor, processor)
