/*
 * Builds random sample person records for the table search demo. Each instance draws a first and
 * last name from fixed lists and derives an email-style description from them. One static
 * generator with a single unseeded Random is shared by every instance, so the data differs from
 * run to run.
 */
package se.pelrabex.mt.ui.search.table.example;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class DAOImpl {

    /**
     * Static so that all instances draw from one Random instead of each creating its own.
     */
    private static final ExampleInfoGenerator RANDOM = new ExampleInfoGenerator();

    /**
     * Both names are fixed when the object is built, and the description is built from these same
     * values.
     */
    private final String firstName, lastName;

    private final String description;

    public DAOImpl() {
        this.firstName = RANDOM.getFirstName();
        this.lastName = RANDOM.getLastName();
        // The description is an email built from the two names just picked, so it always matches
        // the title.
        this.description = RANDOM.getEmail(firstName, lastName);
    }

    /**
     * The full name, first and last joined by a single space.
     */
    public String getTitle() {
        return firstName + " " + lastName;
    }

    public String getDescription() {
        return description;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    @Override
    public String toString() {
        return "DAOImpl{" + "firstName='" + firstName + '\'' + ", lastName='" + lastName + '\'' + ", description='" + description + '\'' + '}';
    }

    private static class ExampleInfoGenerator {

        /**
         * The Random has no seed, so each run produces different people. The same name can also
         * come up in many records.
         */
        private final Random RANDOM = new Random();

        private static final List<String> FIRST_NAMES = Arrays.asList("Abraham", "Adam", "Adolf", "Albert", "Alexander", "Alfred", "Allan", "Alruni", "Ambjörn", "Anders", "Andreas", "Aron", "Arvid", "August", "Bengt", "Bernhard", "Birger", "Björn", "Botvid", "Bruno", "Cecilia", "Dag", "Daniel", "David", "Douglas", "Edgar", "Edling", "Edmund", "Edvard", "Edvin", "Egon", "Erik", "Ernst", "Esbjörn", "Eugen", "Fabian", "Felix", "Ferdinand", "Filip", "Folke", "Fredrik", "Fridolf", "Fritiof", "Fritz", "Gabriel", "Georg", "Germund", "Git", "Gudmar", "Gudmund", "Gus", "Gustav", "Göran", "Gösta", "Göte", "Harald", "Henning", "Henrik", "Herman", "Hilding", "Holger", "Hubert", "Inge", "Ingeborg", "Ingemar", "Ingemund", "Ingvar", "Isak", "Ivar", "Jakob", "Jan", "Jarl", "Jesper", "Joakim", "Joar", "Johan", "Johannes", "John", "Josef", "Julia", "Julius", "Jöns", "Jörgen", "Kasten", "Klas", "Klemens", "Knut", "Konstantin", "Kristian", "Kurt", "Lars", "Lennart", "Lias", "Lorentz", "Ludvig", "Lukas", "Magnus", "Martin", "Maximilian", "Melker", "Mikael", "Mårten", "Niklas", "Nils", "Nore", "Odd", "Olof", "Orvar", "Oskar", "Ove", "Palmon", "Patrik", "Peder", "Pontus", "Ragnar", "Ragnvald", "Reinhold", "Rikard", "Robert", "Roland", "Rudolf", "Rutger", "Rörik", "Saga", "Samuel", "Sebastian", "Sigmund", "Sigurd", "Sigvard", "Simon", "Siv", "Staffan", "Stefan", "Stellan", "Sten", "Sture", "Styrbjörn", "Svante", "Sven", "Sverker", "Tage", "Torbjörn", "Tore", "Torgny", "Torsten", "Ulf", "Ulrik", "Uno", "Valdemar", "Valentin", "Viktor", "William", "Yngve", "Åke", "Örjan", "Östen");
        private static final List<String> LAST_NAMES = Arrays.asList("Andersson", "Johansson", "Karlsson", "Nilsson", "Eriksson", "Larsson", "Olsson", "Persson", "Svensson", "Gustafsson", "Pettersson", "Jonsson", "Jansson", "Hansson", "Bengtsson", "Jönsson", "Lindberg", "Jakobsson", "Magnusson", "Olofsson", "Lindström", "Lindqvist", "Lindgren", "Axelsson", "Berg", "Bergström", "Lundberg", "Lind", "Lundgren", "Lundqvist", "Mattsson", "Berglund", "Fredriksson", "Sandberg", "Henriksson", "Forsberg", "Sjöberg", "Wallin", "Engström", "Eklund", "Danielsson", "Lundin", "Håkansson", "Ali", "Mohamed", "Björk", "Gunnarsson", "Bergman", "Holm", "Wikström", "Samuelsson", "Fransson", "Isaksson", "Bergqvist", "Nyström", "Holmberg", "Arvidsson", "Löfgren", "Söderberg", "Nyberg", "Blomqvist", "Claesson", "Nordström", "Mårtensson", "Lundström", "Viklund", "Eliasson", "Pålsson", "Björklund", "Berggren", "Ahmed", "Sandström", "Lund", "Nordin", "Hassan", "Ström", "Åberg", "Hermansson", "Ekström", "Holmgren", "Falk", "Dahlberg", "Hellström", "Hedlund", "Sundberg", "Sjögren", "Ek", "Blom", "Abrahamsson", "Martinsson", "Öberg", "Andreasson", "Månsson", "Strömberg", "Åkesson", "Hansen", "Norberg", "Jonasson", "Lindholm", "Dahl");
        private static final List<String> DOMAINS = Arrays.asList("volvo.se", "geelysweden.se", "ericsson.se", "hm.se", "skanska.se", "vattenfall.se", "scania.se", "electrolux.se", "atlas copco.se", "essity.se", "ica gruppen.se", "sandvik.se", "nordea.se", "securitas.se", "telia.se", "investor.se", "preem.se", "axeljohnson.se", "skf.se", "assaabloy.se", "ssab.se", "astrazeneca.se", "autoliv.se", "ncc.se", "peab.se", "carlbennet.se", "boliden.se", "axfood.se", "seb.se", "sas.se", "swedbank.se", "if.se", "handelsbanken.se", "husqvarna.se", "postnord.se", "sonymobile.se", "alfalaval.se", "circleksverige.se", "okq8.se", "hexagon.se", "toyotaindustrieseurope.se", "stenaaktiebolag.se", "abb.se", "trelleborg.se", "spotify.se", "saab.se", "volkswagen.se", "systembolaget.se", "lansforsakringar.se", "coopsverige.se");

        public ExampleInfoGenerator() {
        }

        public String getFirstName() {
            // nextInt(size) gives a uniform index from 0 to size - 1, so every list entry is
            // equally likely. The same holds for the last name below and for randomWord.
            return FIRST_NAMES.get(RANDOM.nextInt(FIRST_NAMES.size()));
        }

        public String getLastName() {
            return LAST_NAMES.get(RANDOM.nextInt(LAST_NAMES.size()));
        }

        /**
         * Produces first.last@domain from the lowercased, cleaned names, for example "Göte"
         * becomes "gote". The domain is appended without any cleaning.
         */
        public String getEmail(String firstName, String lastName) {
            return new StringBuilder()
                    .append(replaceInvalidChars(firstName.toLowerCase()))
                    .append(".")
                    .append(replaceInvalidChars(lastName.toLowerCase()))
                    .append("@")
                    .append(randomWord(DOMAINS))
                    .toString();
        }

        
        /**
         * Each call builds a new ImageIcon and picks one of two bundled icons with equal chance.
         */
        public Icon getIcon() {
            return RANDOM.nextBoolean() ? 
                    new ImageIcon(getClass().getResource("/icons/small/check.png")) : 
                    new ImageIcon(getClass().getResource("/icons/small/mt_logo.png"));
        }

        /**
         * The å, ä and ö replacements must run before the regex, which deletes every character
         * outside a to z; otherwise "göte" would become "gte". Input must already be lowercase,
         * since uppercase letters, digits and other accented letters are removed.
         */
        private String replaceInvalidChars(String text) {
            return text.replace("å", "a")
                    .replace("ä", "a")
                    .replace("ö", "o")
                    .replaceAll("[^a-z]", "");
        }

        private String randomWord(List<String> list) {
            int idx = RANDOM.nextInt(list.size());
            return list.get(idx);
        }
    }
}
