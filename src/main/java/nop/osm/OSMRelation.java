package nop.osm;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nop.osmc.generator.IDGenerator;

/**
 * An OSM relation: a list of typed members with roles.
 */
public class OSMRelation extends OSMElement {

    private static final String[] TYPE_NAMES = { "node", "way", "relation" };

    /** a relation member: element type (0 node, 1 way, 2 relation), id and role */
    public static class Member {
        private final int type;
        private final long ref;
        private final String role;

        Member(int type, long ref, String role) {
            this.type = type;
            this.ref = ref;
            this.role = role == null ? "" : role;
        }

        public boolean isType(int t) {
            return type == t;
        }

        public long getRef() {
            return ref;
        }

        /** the role, never null */
        public String getRole() {
            return role;
        }
    }

    private final ArrayList<Member> members = new ArrayList<Member>();

    /** relation with a known id (readers, generators outside an id range) */
    public OSMRelation(long id) {
        this.id = id;
    }

    @Override
    public int getType() {
        return 2;
    }

    /** the live member list */
    public ArrayList<Member> getMembers() {
        return members;
    }

    /** adds a member: type 0 node, 1 way, 2 relation */
    public void addMember(int type, long ref, String role) {
        members.add(new Member(type, ref, role));
    }

    /** true if a member is a relation itself */
    public boolean isMetaRelation() {
        for( Member m : members ) {
            if( m.isType(2) )
                return true;
        }
        return false;
    }

    /** new relation with a generated id and the same members, without tags */
    public OSMRelation createOutline() {
        OSMRelation outline = new OSMRelation(IDGenerator.get().next());
        outline.members.addAll(members);
        return outline;
    }

    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        boolean empty = members.isEmpty() && !hasTags();
        writeStart(writer, "relation", empty);
        if( empty )
            return;
        for( Member m : members ) {
            writer.writeCharacters("\n  ");
            writer.writeEmptyElement("member");
            writer.writeAttribute("type", TYPE_NAMES[m.type]);
            writer.writeAttribute("ref", Long.toString(m.ref));
            writer.writeAttribute("role", m.role);
        }
        writeTags(writer);
        writeEnd(writer);
    }
}
