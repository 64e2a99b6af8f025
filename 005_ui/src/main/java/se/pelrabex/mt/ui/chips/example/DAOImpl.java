/*
 * Builds example records, each with a random first and last name, an e-mail address derived from
 * them and one of two icons, for the chip list demo. Each instance draws its values once from a
 * single shared generator when it is created, and the getters only return those fixed values. The
 * nested generator picks uniformly from fixed name and domain lists. It turns a name pair into an
 * address by lowercasing, folding å, ä and ö to plain letters and dropping every other character
 * outside a to z.
 */
package se.pelrabex.mt.ui.chips.example;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class DAOImpl {
    /**
     * Static, so one generator, and with it one Random sequence, serves every record.
     */
    private static final ExampleInfoGenerator RANDOM = new ExampleInfoGenerator();
    /**
     * Field initializers run in declaration order, so both name fields must stay above the
     * description, which is built from them.
     */
    private final String firstName = RANDOM.getFirstName();
    private final String lastName = RANDOM.getLastName();
    private final String description = RANDOM.getEmail(firstName, lastName);
    /**
     * Chosen once per instance, so a record keeps the same icon for its lifetime and getIcon
     * returns this stored one.
     */
    private final Icon icon = RANDOM.getIcon();

    public DAOImpl() {
    }

    public String getTitle() {
        // Joins first and last name with a single space, for example "Göran Jönsson".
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

    public String getLastName() {
        return lastName;
    }

    @Override
    public String toString() {
        // Reports title and description only; the icon is left out.
        return "ExampleChecklistData{" +
                "title='" + getTitle() + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * Random source for the example values; every pick is uniform over its list.
     */
    private static class ExampleInfoGenerator {
        private final Random RANDOM = new Random();
        private static final List<String> FIRST_NAMES = Arrays.asList("Abraham", "Adam", "Adolf", "Albert", "Alexander", "Alfred", "Allan", "Alruni", "Ambjörn", "Anders", "Andreas", "Aron", "Arvid", "August", "Bengt", "Bernhard", "Birger", "Björn", "Botvid", "Bruno", "Cecilia", "Dag", "Daniel", "David", "Douglas", "Edgar", "Edling", "Edmund", "Edvard", "Edvin", "Egon", "Erik", "Ernst", "Esbjörn", "Eugen", "Fabian", "Felix", "Ferdinand", "Filip", "Folke", "Fredrik", "Fridolf", "Fritiof", "Fritz", "Gabriel", "Georg", "Germund", "Git", "Gudmar", "Gudmund", "Gus", "Gustav", "Göran", "Gösta", "Göte", "Harald", "Henning", "Henrik", "Herman", "Hilding", "Holger", "Hubert", "Inge", "Ingeborg", "Ingemar", "Ingemund", "Ingvar", "Isak", "Ivar", "Jakob", "Jan", "Jarl", "Jesper", "Joakim", "Joar", "Johan", "Johannes", "John", "Josef", "Julia", "Julius", "Jöns", "Jörgen", "Kasten", "Klas", "Klemens", "Knut", "Konstantin", "Kristian", "Kurt", "Lars", "Lennart", "Lias", "Lorentz", "Ludvig", "Lukas", "Magnus", "Martin", "Maximilian", "Melker", "Mikael", "Mårten", "Niklas", "Nils", "Nore", "Odd", "Olof", "Orvar", "Oskar", "Ove", "Palmon", "Patrik", "Peder", "Pontus", "Ragnar", "Ragnvald", "Reinhold", "Rikard", "Robert", "Roland", "Rudolf", "Rutger", "Rörik", "Saga", "Samuel", "Sebastian", "Sigmund", "Sigurd", "Sigvard", "Simon", "Siv", "Staffan", "Stefan", "Stellan", "Sten", "Sture", "Styrbjörn", "Svante", "Sven", "Sverker", "Tage", "Torbjörn", "Tore", "Torgny", "Torsten", "Ulf", "Ulrik", "Uno", "Valdemar", "Valentin", "Viktor", "William", "Yngve", "Åke", "Örjan", "Östen");
        private static final List<String> LAST_NAMES = Arrays.asList("Andersson", "Johansson", "Karlsson", "Nilsson", "Eriksson", "Larsson", "Olsson", "Persson", "Svensson", "Gustafsson", "Pettersson", "Jonsson", "Jansson", "Hansson", "Bengtsson", "Jönsson", "Lindberg", "Jakobsson", "Magnusson", "Olofsson", "Lindström", "Lindqvist", "Lindgren", "Axelsson", "Berg", "Bergström", "Lundberg", "Lind", "Lundgren", "Lundqvist", "Mattsson", "Berglund", "Fredriksson", "Sandberg", "Henriksson", "Forsberg", "Sjöberg", "Wallin", "Engström", "Eklund", "Danielsson", "Lundin", "Håkansson", "Ali", "Mohamed", "Björk", "Gunnarsson", "Bergman", "Holm", "Wikström", "Samuelsson", "Fransson", "Isaksson", "Bergqvist", "Nyström", "Holmberg", "Arvidsson", "Löfgren", "Söderberg", "Nyberg", "Blomqvist", "Claesson", "Nordström", "Mårtensson", "Lundström", "Viklund", "Eliasson", "Pålsson", "Björklund", "Berggren", "Ahmed", "Sandström", "Lund", "Nordin", "Hassan", "Ström", "Åberg", "Hermansson", "Ekström", "Holmgren", "Falk", "Dahlberg", "Hellström", "Hedlund", "Sundberg", "Sjögren", "Ek", "Blom", "Abrahamsson", "Martinsson", "Öberg", "Andreasson", "Månsson", "Strömberg", "Åkesson", "Hansen", "Norberg", "Jonasson", "Lindholm", "Dahl");
        private static final List<String> DOMAINS = Arrays.asList("volvo.se", "geelysweden.se", "ericsson.se", "hm.se", "skanska.se", "vattenfall.se", "scania.se", "electrolux.se", "atlas copco.se", "essity.se", "ica gruppen.se", "sandvik.se", "nordea.se", "securitas.se", "telia.se", "investor.se", "preem.se", "axeljohnson.se", "skf.se", "assaabloy.se", "ssab.se", "astrazeneca.se", "autoliv.se", "ncc.se", "peab.se", "carlbennet.se", "boliden.se", "axfood.se", "seb.se", "sas.se", "swedbank.se", "if.se", "handelsbanken.se", "husqvarna.se", "postnord.se", "sonymobile.se", "alfalaval.se", "circleksverige.se", "okq8.se", "hexagon.se", "toyotaindustrieseurope.se", "stenaaktiebolag.se", "abb.se", "trelleborg.se", "spotify.se", "saab.se", "volkswagen.se", "systembolaget.se", "lansforsakringar.se", "coopsverige.se");

        public String getFirstName() {
            // nextInt(size) yields an index from 0 to size minus 1, so every name in the list is
            // reachable and none is out of range.
            return FIRST_NAMES.get(RANDOM.nextInt(FIRST_NAMES.size()));
        }

        public String getLastName() {
            return LAST_NAMES.get(RANDOM.nextInt(LAST_NAMES.size()));
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        public String getEmail(String firstName, String lastName) {
            return new StringBuilder()
                    .append(replaceInvalidChars(firstName.toLowerCase()))
                    .append(".")
                    .append(replaceInvalidChars(lastName.toLowerCase()))
                    .append("@")
                    .append(randomWord(DOMAINS))
                    .toString();
        }

        public Icon getIcon() {
            // Picks one of two classpath icons with an even chance and creates a new ImageIcon on
            // each call.
            return RANDOM.nextBoolean() ? new ImageIcon(getClass().getResource("/icons/small/check.png")) : new ImageIcon(getClass().getResource("/icons/small/mt_logo.png"));
        }

        private String replaceInvalidChars(String text) {
            // Folds å and ä to a and ö to o before the final filter, because that filter removes
            // every character outside a to z and would otherwise drop those letters entirely;
            // callers lowercase first, so capitals are handled too.
            return text
                    .replace("å", "a")
                    .replace("ä", "a")
                    .replace("ö", "o")
                    .replaceAll("[^a-z]", "");
        }

        private String randomWord(List<String> list) {
            // nextInt needs a positive bound, so the list passed in must not be empty.
            final int idx = RANDOM.nextInt(list.size());
            return list.get(idx);
        }
    }
}
