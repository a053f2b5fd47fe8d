/*
 * Checks that a JAXB context built from ObjectFactory can marshal an object that the factory
 * created.
 */
package org.cyberix.radius.nbi

import org.cyberix.radius.nbi.`object`.response.xsd.NbiServerInfo
import org.cyberix.radius.nbi.`object`.response.xsd.ObjectFactory
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.StringWriter
import javax.xml.bind.JAXBContext
import javax.xml.bind.JAXBElement
import javax.xml.namespace.QName

class ObjectFactoryTest {

    @Test
    fun contextFromFactoryMarshalsACreatedObject() {
        val context = JAXBContext.newInstance(ObjectFactory::class.java)
        // The element name must be given here, so the root is wrapped in a JAXBElement named
        // serverInfo.
        val element = JAXBElement(QName("serverInfo"), NbiServerInfo::class.java, ObjectFactory().createNbiServerInfo())
        val xml = StringWriter().also { context.createMarshaller().marshal(element, it) }.toString()
        // A new NbiServerInfo must appear as a self-closing serverInfo element; on failure the XML
        // is the message.
        assertTrue(xml.contains("<serverInfo/>"), xml)
    }
}
