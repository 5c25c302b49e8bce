package unnamed;

import com.ralvotec.model.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The activity log: one INFO line per record.
 */
public enum EventLogger {
    INSTANCE;

    private static final Logger LOGGER = LogManager.getLogger(EventLogger.class);

    public void log(LogRecord record) {
        LOGGER.info("{}", record);
    }
}
