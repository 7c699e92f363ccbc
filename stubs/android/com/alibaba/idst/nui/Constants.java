package com.alibaba.idst.nui;

/**
 * Stand-in for the speech engine's constants (the engine is a cloud service's client that no
 * registry serves): only the values the app uses.
 */
public class Constants {
    public enum NuiEvent {
        EVENT_TRANSCRIBER_STARTED, EVENT_ASR_PARTIAL_RESULT, EVENT_SENTENCE_END
    }

    public enum AudioState {
        STATE_OPEN, STATE_PAUSE, STATE_CLOSE
    }

    public enum VadMode {
        TYPE_P2T
    }

    public enum NuiVprEvent {
    }

    public enum LogLevel {
        LOG_LEVEL_NONE, LOG_LEVEL_DEBUG;

        public static int toInt(LogLevel level) {
            return level.ordinal();
        }
    }
}
