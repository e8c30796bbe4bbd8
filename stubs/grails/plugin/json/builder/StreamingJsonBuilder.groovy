/*
 * Stand-in for the JSON views plugin's streaming builder (the plugin is not served by Maven
 * Central): a JSON object written from a closure whose delegate is a StreamingJsonDelegate, handed
 * on to groovy.json.StreamingJsonBuilder.
 */
package grails.plugin.json.builder

class StreamingJsonBuilder {

    private final Writer writer

    StreamingJsonBuilder(Writer writer) {
        this.writer = writer
    }

    Object call(Closure content) {
        writer.write('{')
        Closure body = (Closure) content.clone()
        body.delegate = new StreamingJsonDelegate(writer, true)
        body.call()
        writer.write('}')
        null
    }

    static class StreamingJsonDelegate extends groovy.json.StreamingJsonBuilder.StreamingJsonDelegate {
        StreamingJsonDelegate(Writer writer, boolean first) {
            super(writer, first)
        }
    }
}
