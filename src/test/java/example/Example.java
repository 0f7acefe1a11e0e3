/*
 * Reads a template XML file and builds a codec factory and app types from it. It then parses each
 * non-blank line of a message file into a message and encodes them all, in file order, into one
 * byte buffer. The bytes are printed in hex, then decoded back with a second codec until the
 * stream runs dry, and each decoded message is printed as text and as JSON. Both codecs are
 * stateful, so the decoder must read the messages in the order the encoder wrote them.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import se.fennevik.fast.GenericMessage;
import se.fennevik.fast.application.AppTypeRepository;
import se.fennevik.fast.application.json.AppTypeJsonWriter;
import se.fennevik.fast.application.text.AppTypeTextParser;
import se.fennevik.fast.application.text.AppTypeTextWriter;
import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.template.Templates;
import se.fennevik.fast.template.xml.FastTemplateXmlParser;

/**
 * Encodes the messages of a text file (one a line, as AppTypeTextWriter writes them) with the
 * templates of a template XML file, prints the stream in hex, then decodes it and prints each
 * message as text and as JSON.
 *
 * Usage: Example templates.xml messages.txt
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
        FastTemplateXmlParser xmlParser = new FastTemplateXmlParser();
        Templates templates = xmlParser.parseTemplates(doc);
        // Template ids are taken from each template's id attribute, which is how the encoder
        // labels messages and how the decoder finds the template again.
        FastCodecFactory factory = GenericMessage.createFastCodecFactory(templates)
                .setTidMapping(xmlParser.parseTidMapping(doc, "id"));
        // The app types are generated from the same templates, so the text parser and writers know
        // the same message and field names as the codec.
        AppTypeRepository apptypes = new AppTypeRepository(GenericMessage.createAppTypes(templates));
        AppTypeTextParser textParser = new AppTypeTextParser(apptypes);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FastOutputStream out = new FastOutputStream(bytes);
        FastCodec encoder = factory.createFastCodec();
        // Counted before blank lines are skipped, so an error report names the real line of the
        // file.
        int lineNo = 0;
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.trim().isEmpty()) {
                continue;
            }
            Object msg;
            try {
                msg = textParser.parseObject(line, new ParsePosition(0));
            } catch (ParseException e) {
                // Reports file:line:column; the parse offset is 0-based, so an error at offset 4
                // prints column 5.
                System.err.println(args[1] + ":" + lineNo + ":" + (e.getErrorOffset() + 1) + ": " + e.getMessage());
                System.exit(1);
                // Unreachable after exit, but without it the compiler sees msg as possibly
                // unassigned below.
                return;
            }
            // One encoder for every message, so its dictionary values carry from one message to
            // the next.
            encoder.encodeMessage(msg, out);
        }
        // Buffered output reaches the byte array only after this flush.
        out.flush();

        StringBuilder hex = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            // Two uppercase hex digits and a space per byte; the trailing space is trimmed on
            // print.
            hex.append(String.format("%02X ", b));
        }
        System.out.println(hex.toString().trim());

        AppTypeTextWriter textWriter = new AppTypeTextWriter(apptypes, GenericMessage.TYPE_ACCESSOR);
        AppTypeJsonWriter jsonWriter = new AppTypeJsonWriter(apptypes, GenericMessage.TYPE_ACCESSOR);
        // A fresh codec from the same factory, so it starts decoding in the state the encoder
        // started encoding in.
        FastCodec decoder = factory.createFastCodec();
        FastInputStream in = new FastInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Stops when the stream reports no bytes left, which for a byte array input means every
        // message was read.
        while (in.available() > 0) {
            Object msg = decoder.decodeMessage(in);
            System.out.println(textWriter.writeObject(msg, new StringBuilder()));
            System.out.println(jsonWriter.writeObject(msg, new StringBuilder()));
        }
    }
}
