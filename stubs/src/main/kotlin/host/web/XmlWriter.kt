// Stand-in host's HTTP layer: XML answers (JAXB) for the resources' objects marked @XmlRootElement,
// when the client asks for XML or for anything and the resource offers XML first.
package host.web

import java.io.OutputStream
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Provider
import javax.xml.bind.JAXBContext
import javax.xml.bind.Marshaller
import javax.xml.bind.annotation.XmlRootElement

@Provider
@Produces(MediaType.APPLICATION_XML, MediaType.TEXT_XML)
class XmlWriter : MessageBodyWriter<Any> {
    private val contexts = ConcurrentHashMap<Class<*>, JAXBContext>()

    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?): Boolean =
        type.isAnnotationPresent(XmlRootElement::class.java)

    override fun writeTo(value: Any, type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                         headers: MultivaluedMap<String, Any>?, out: OutputStream) {
        val marshaller = contexts.computeIfAbsent(type) { JAXBContext.newInstance(it) }.createMarshaller()
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8")
        marshaller.marshal(value, out)
    }
}
