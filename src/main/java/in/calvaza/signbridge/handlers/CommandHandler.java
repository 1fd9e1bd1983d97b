package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One command of the SignBridge protocol. Register implementations in
 * {@code Main.HANDLERS}.
 */
public interface CommandHandler {

    /**
     * Runs the command.
     *
     * @param params the request's {@code params} object
     * @param mapper the mapper to build the result with
     * @return the {@code result} payload
     * @throws Exception any failure; Main turns it into an error response
     */
    JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception;
}
