/*
 * Generated person record for the checklist example: each instance draws a random first and last
 * name, derives an e-mail-style description from them and picks one of two icons, all through one
 * shared generator. The ID is fixed at construction, and only the first name can change
 * afterwards.
 */
package se.pelrabex.mt.ui.checklist.example.async;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class DAOImpl {

    /**
     * One generator serves all instances, so every record draws from the same random sequence.
     */
    private static final ExampleInfoGenerator RANDOM
            = new ExampleInfoGenerator();

    private final long id;
    /**
     * Mutable so the example editor can rename an item; getTitle reflects the change at once.
     */
    private String firstName;
    private String lastName;
    /**
     * Set once in the constructor, so a later first-name change leaves it as it was.
     */
    private String description;
    private final Icon icon;

    public DAOImpl(long id) {
        this.id = id;
        this.firstName = RANDOM.getFirstName();
        this.lastName = RANDOM.getLastName();
        // Derived from the names drawn just above, so it has to come after them.
        this.description = RANDOM.getEmail(firstName, lastName);
        this.icon = RANDOM.getIcon();
    }

    public long getID() {
        return id;
    }

    /**
     * First name, a space, then last name; the data source filters on this text.
     */
    public String getTitle() {
        return firstName + " " + lastName;
    }

    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String name) {
        this.firstName = name;
    }

    /**
     * Sort key the data source uses to order its items.
     */
    public String getLastName() {
        return lastName;
    }

    @Override
    public String toString() {
        // Produces text of the form ExampleChecklistData{id=3, title='…', description='…'}.
        return "ExampleChecklistData{" + "id=" + id + ", title='" + getTitle()
                + '\'' + ", description='" + description + '\'' + '}';
    }

    /**
     * Supplies random example values, each picked uniformly from a fixed pool.
     */
    private static class ExampleInfoGenerator {

        /**
         * Unseeded, so each run produces different records.
         */
        private final Random RANDOM = new Random();

        /**
         * Arrays.asList gives fixed-size lists, so these pools can be read but not grown.
         */
        private final static List<String> FIRST_NAMES = Arrays.asList(
                "Abraham", "Adam", "Adolf", "Albert", "Alexander", "Alfred",
                "Allan", "Alruni", "Ambjörn", "Anders", "Andreas", "Aron",
                "Arvid", "August", "Bengt", "Bernhard", "Birger", "Björn",
                "Botvid", "Bruno", "Cecilia", "Dag", "Daniel", "David",
                "Douglas", "Edgar", "Edling", "Edmund", "Edvard", "Edvin",
                "Egon", "Erik", "Ernst", "Esbjörn", "Eugen", "Fabian", "Felix",
                "Ferdinand", "Filip", "Folke", "Fredrik", "Fridolf", "Fritiof",
                "Fritz", "Gabriel", "Georg", "Germund", "Git", "Gudmar",
                "Gudmund", "Gus", "Gustav", "Göran", "Gösta", "Göte", "Harald",
                "Henning", "Henrik", "Herman", "Hilding", "Holger", "Hubert",
                "Inge", "Ingeborg", "Ingemar", "Ingemund", "Ingvar", "Isak",
                "Ivar", "Jakob", "Jan", "Jarl", "Jesper", "Joakim", "Joar",
                "Johan", "Johannes", "John", "Josef", "Julia", "Julius",
                "Jöns", "Jörgen", "Kasten", "Klas", "Klemens", "Knut",
                "Konstantin", "Kristian", "Kurt", "Lars", "Lennart", "Lias",
                "Lorentz", "Ludvig", "Lukas", "Magnus", "Martin", "Maximilian",
                "Melker", "Mikael", "Mårten", "Niklas", "Nils", "Nore", "Odd",
                "Olof", "Orvar", "Oskar", "Ove", "Palmon", "Patrik", "Peder",
                "Pontus", "Ragnar", "Ragnvald", "Reinhold", "Rikard",
                "Robert", "Roland", "Rudolf", "Rutger", "Rörik", "Saga",
                "Samuel", "Sebastian", "Sigmund", "Sigurd", "Sigvard", "Simon",
                "Siv", "Staffan", "Stefan", "Stellan", "Sten", "Sture",
                "Styrbjörn", "Svante", "Sven", "Sverker", "Tage", "Torbjörn",
                "Tore", "Torgny", "Torsten", "Ulf", "Ulrik", "Uno", "Valdemar",
                "Valentin", "Viktor", "William", "Yngve", "Åke", "Örjan",
                "Östen"
        );

        private final static List<String> LAST_NAMES = Arrays.asList(
                "Andersson", "Johansson", "Karlsson", "Nilsson", "Eriksson",
                "Larsson", "Olsson", "Persson", "Svensson", "Gustafsson",
                "Pettersson", "Jonsson", "Jansson", "Hansson", "Bengtsson",
                "Jönsson", "Lindberg", "Jakobsson", "Magnusson", "Olofsson",
                "Lindström", "Lindqvist", "Lindgren", "Axelsson", "Berg",
                "Bergström", "Lundberg", "Lind", "Lundgren", "Lundqvist",
                "Mattsson", "Berglund", "Fredriksson", "Sandberg", "Henriksson",
                "Forsberg", "Sjöberg", "Wallin", "Engström", "Eklund",
                "Danielsson", "Lundin", "Håkansson", "Ali", "Mohamed",
                "Björk", "Gunnarsson", "Bergman", "Holm", "Wikström",
                "Samuelsson", "Fransson", "Isaksson", "Bergqvist", "Nyström",
                "Holmberg", "Arvidsson", "Löfgren", "Söderberg", "Nyberg",
                "Blomqvist", "Claesson", "Nordström", "Mårtensson",
                "Lundström", "Viklund", "Eliasson", "Pålsson", "Björklund",
                "Berggren", "Ahmed", "Sandström", "Lund", "Nordin", "Hassan",
                "Ström", "Åberg", "Hermansson", "Ekström", "Holmgren", "Falk",
                "Dahlberg", "Hellström", "Hedlund", "Sundberg", "Sjögren",
                "Ek", "Blom", "Abrahamsson", "Martinsson", "Öberg", "Andreasson",
                "Månsson", "Strömberg", "Åkesson", "Hansen", "Norberg",
                "Jonasson", "Lindholm", "Dahl"
        );

        /**
         * Address suffixes, appended as they are; the name cleanup is not applied to them.
         */
        private final static List<String> DOMAINS = Arrays.asList(
                "volvo.se", "geelysweden.se", "ericsson.se", "hm.se",
                "skanska.se", "vattenfall.se", "scania.se",
                "electrolux.se", "atlas copco.se", "essity.se",
                "ica gruppen.se", "sandvik.se", "nordea.se", "securitas.se",
                "telia.se", "investor.se", "preem.se", "axeljohnson.se",
                "skf.se", "assaabloy.se", "ssab.se", "astrazeneca.se",
                "autoliv.se", "ncc.se", "peab.se", "carlbennet.se",
                "boliden.se", "axfood.se", "seb.se", "sas.se",
                "swedbank.se", "if.se", "handelsbanken.se",
                "husqvarna.se", "postnord.se", "sonymobile.se",
                "alfalaval.se", "circleksverige.se", "okq8.se",
                "hexagon.se", "toyotaindustrieseurope.se", "stenaaktiebolag.se",
                "abb.se", "trelleborg.se", "spotify.se", "saab.se",
                "volkswagen.se", "systembolaget.se", "lansforsakringar.se",
                "coopsverige.se"
        );

        public String getFirstName() {
            // nextInt(size) returns 0 to size-1, so every entry is reachable and the index never
            // passes the end.
            return FIRST_NAMES.get(RANDOM.nextInt(FIRST_NAMES.size()));
        }

        public String getLastName() {
            return LAST_NAMES.get(RANDOM.nextInt(LAST_NAMES.size()));
        }

        public String getEmail(String firstName, String lastName) {
            // Builds first.last@suffix from the cleaned, lowercased names plus a random suffix.
            return replaceInvalidChars(firstName.toLowerCase()) + "."
                    + replaceInvalidChars(lastName.toLowerCase()) + "@"
                    + randomWord(DOMAINS);
        }

        public Icon getIcon() {
            // Loads a fresh ImageIcon from the classpath on every call, with even odds between the
            // two images.
            return RANDOM.nextBoolean()
                    ? new ImageIcon(getClass().getResource("/icons/small/check.png"))
                    : new ImageIcon(getClass().getResource("/icons/small/mt_logo.png"));
        }

        private String replaceInvalidChars(String str) {
            // Folds å and ä to a and ö to o before stripping everything outside a–z; since callers
            // lowercase first, "Björn" becomes "bjorn" and "Åberg" becomes "aberg", while letters
            // such as é are dropped rather than folded.
            return str
                    .replace("å", "a")
                    .replace("ä", "a")
                    .replace("ö", "o")
                    .replaceAll("[^a-z]", "");
        }

        private String randomWord(List<String> list) {
            // Uniform pick; an empty list would make nextInt throw IllegalArgumentException.
            int idx = RANDOM.nextInt(list.size());
            return list.get(idx);
        }
    }

}
