/*
 * Starts the whole service on a random port without turning on restinterface.security.enabled, and
 * checks it over HTTP. The checks cover an upload read back through both download and serve, the
 * status codes and JSON bodies of failed downloads and of a server error, and the info endpoint.
 * Two tests bypass HTTP: one drives OutputAwareProcessHelper with real processes, and one saves
 * and validates a Task in separate new transactions.
 */
package restinterface

import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.util.LinkedMultiValueMap

import static org.junit.jupiter.api.Assertions.*

@SpringBootTest(classes = Application, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = 'spring.main.allow-bean-definition-overriding=true')
class JobsTest {

    @Autowired
    TestRestTemplate http

    @Test
    void uploadThenDownloadAndServe() {
        def parts = new LinkedMultiValueMap<String, Object>()
        // ByteArrayResource has no filename by default, and without one the part is not sent as a
        // file, so it could not bind to a MultipartFile.
        parts.add('file', new ByteArrayResource('job bytes'.bytes) { String getFilename() { 'job.txt' } })
        def headers = new HttpHeaders(contentType: MediaType.MULTIPART_FORM_DATA)
        def upload = http.postForEntity('/file/upload', new HttpEntity(parts, headers), Map)
        assertEquals(200, upload.statusCodeValue)
        // The body 'job bytes' is 9 bytes long, so the reported size must be 9.
        assertEquals(9, upload.body.size)
        assertEquals('job bytes', http.getForObject("/file/download?path=${upload.body.path}", String))
        // This requires the unsecured upload to land directly in the directory that /file/serve
        // maps, reachable by its bare name.
        assertEquals('job bytes', http.getForObject('/file/serve/job.txt', String))
    }

    @Test
    void downloadErrors() {
        // A download with no path parameter fails validation and returns 422.
        assertEquals(422, http.getForEntity('/file/download', String).statusCodeValue)
        def missing = http.getForEntity('/file/download?path=/no/such/file', Map)
        assertEquals(404, missing.statusCodeValue)
        // The error body carries the numeric status, its reason phrase and null data.
        assertEquals([error: 404, message: 'Not Found', data: null], missing.body)
        // /tmp exists but is a directory, so the request is rejected with 400 rather than 404.
        def directory = http.getForEntity('/file/download?path=/tmp', Map)
        assertEquals(400, directory.statusCodeValue)
        assertEquals('The path names a directory, not a file', directory.body.message)
    }

    @Test
    void serverErrorAsJson() {
        // reading /proc/self/mem at offset 0 fails with an IOException inside the action
        def error = http.getForEntity('/file/download?path=/proc/self/mem', Map)
        assertEquals(500, error.statusCodeValue)
        assertEquals('Input/output error', error.body.message)
    }

    @Test
    void info() {
        assertEquals([name: 'rest-interface', version: '0.1'], http.getForObject('/util/info', Map))
    }

    @Test
    void processHelperDrainsAndKills() {
        def output = new StringBuffer(), error = new StringBuffer()
        // The shell writes one line to each stream, so the helper must drain both streams into
        // their buffers.
        def quick = new OutputAwareProcessHelper(['sh', '-c', 'echo out; echo err >&2'].execute(), output, error)
        new Thread(quick).start()
        assertTrue(quick.waitForOrKill(5000))
        assertEquals(['out\n', 'err\n'], [output.toString(), error.toString()])
        def slow = new OutputAwareProcessHelper(['sleep', '30'].execute(), new StringBuffer(), new StringBuffer())
        new Thread(slow).start()
        // A 30 second sleep outlives the 200 ms wait, so waitForOrKill returns false.
        assertFalse(slow.waitForOrKill(200))
    }

    @Test
    void taskSavesAndValidates() {
        // The save commits in its own transaction, so the later read goes to the database rather
        // than the same session.
        def id = Task.withNewTransaction {
            new Task(command: 'echo hi', taskStatus: TaskStatus.CREATED).save(failOnError: true).id
        }
        Task.withNewTransaction {
            def task = Task.get(id)
            assertEquals(['echo hi', TaskStatus.CREATED], [task.command, task.taskStatus])
            def empty = new Task()
            assertFalse(empty.validate())
            // A bare Task fails validation on exactly command and taskStatus, which proves both
            // fields are required.
            assertEquals(['command', 'taskStatus'] as Set, empty.errors.fieldErrors*.field as Set)
        }
    }
}
