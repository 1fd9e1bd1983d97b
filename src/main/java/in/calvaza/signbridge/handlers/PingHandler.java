/*
 * Answers with a fixed {"message": "pong"} object and ignores params, so it needs no PDF or store.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Handles the "ping" command: answers "pong".
 */
public class PingHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) {
        return mapper.createObjectNode().put("message", "pong");
    }
}
