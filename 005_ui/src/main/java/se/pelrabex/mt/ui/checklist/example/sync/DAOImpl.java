/*
 * Builds sample rows for the checklist example. Each instance draws a random first and last name,
 * derives an e-mail-style description from them, and picks one of two bundled icons, all while its
 * fields are initialised. Every instance shares one static generator, so each constructor call
 * makes fresh draws, and two instances can end up with the same name. The getters only return the
 * values fixed at construction.
 */
package se.pelrabex.mt.ui.checklist.example.sync;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Class which holds data for the checklist
 */
class DAOImpl {

  /**
   * One generator is shared by all instances so that the name lists and the Random are created
   * once rather than once per row.
   */
  private static final ExampleInfoGenerator RANDOM = new ExampleInfoGenerator();

  private final String firstName = RANDOM.getFirstName();
  private final String lastName = RANDOM.getLastName();
  /**
   * This initializer must stay below firstName and lastName, because Java runs field initializers
   * in declaration order. If it moved above them, it would read both names as null.
   */
  private final String description = RANDOM.getEmail(firstName, lastName);
  /**
   * Each instance builds its own ImageIcon, so a list of many rows loads the image resource once
   * per row.
   */
  private final Icon icon = RANDOM.getIcon();

  public DAOImpl() {}

  /**
   * The title is built on each call rather than stored. For first name "Sten" and last name "Berg"
   * it returns "Sten Berg".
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

  public String getLastName() {
    return lastName;
  }

  /**
   * The output names the title and the description, but leaves out the icon.
   */
  @Override
  public String toString() {
    return "ExampleChecklistData{" +
        "title='" + getTitle() + '\'' +
        ", description='" + description + '\'' +
        '}';
  }

  /**
   * Produces the random values used by the outer class's field initializers. The name and domain
   * lists are static, while the Random belongs to the single instance held in the outer RANDOM
   * field.
   */
  private static class ExampleInfoGenerator {

    /**
     * This field is an instance field despite its constant-style name. Because only one generator
     * exists, every draw still comes from this one sequence.
     */
    private final Random RANDOM = new Random();
    private static final List<String> FIRST_NAMES = Arrays.asList(
        "Abraham",
        "Adam",
        "Adolf",
        "Albert",
        "Alexander",
        "Alfred",
        "Allan",
        "Alruni",
        "Ambjörn",
        "Anders",
        "Andreas",
        "Aron",
        "Arvid",
        "August",
        "Bengt",
        "Bernhard",
        "Birger",
        "Björn",
        "Botvid",
        "Bruno",
        "Cecilia",
        "Dag",
        "Daniel",
        "David",
        "Douglas",
        "Edgar",
        "Edling",
        "Edmund",
        "Edvard",
        "Edvin",
        "Egon",
        "Erik",
        "Ernst",
        "Esbjörn",
        "Eugen",
        "Fabian",
        "Felix",
        "Ferdinand",
        "Filip",
        "Folke",
        "Fredrik",
        "Fridolf",
        "Fritiof",
        "Fritz",
        "Gabriel",
        "Georg",
        "Germund",
        "Git",
        "Gudmar",
        "Gudmund",
        "Gus",
        "Gustav",
        "Göran",
        "Gösta",
        "Göte",
        "Harald",
        "Henning",
        "Henrik",
        "Herman",
        "Hilding",
        "Holger",
        "Hubert",
        "Inge",
        "Ingeborg",
        "Ingemar",
        "Ingemund",
        "Ingvar",
        "Isak",
        "Ivar",
        "Jakob",
        "Jan",
        "Jarl",
        "Jesper",
        "Joakim",
        "Joar",
        "Johan",
        "Johannes",
        "John",
        "Josef",
        "Julia",
        "Julius",
        "Jöns",
        "Jörgen",
        "Kasten",
        "Klas",
        "Klemens",
        "Knut",
        "Konstantin",
        "Kristian",
        "Kurt",
        "Lars",
        "Lennart",
        "Lias",
        "Lorentz",
        "Ludvig",
        "Lukas",
        "Magnus",
        "Martin",
        "Maximilian",
        "Melker",
        "Mikael",
        "Mårten",
        "Niklas",
        "Nils",
        "Nore",
        "Odd",
        "Olof",
        "Orvar",
        "Oskar",
        "Ove",
        "Palmon",
        "Patrik",
        "Peder",
        "Pontus",
        "Ragnar",
        "Ragnvald",
        "Reinhold",
        "Rikard",
        "Robert",
        "Roland",
        "Rudolf",
        "Rutger",
        "Rörik",
        "Saga",
        "Samuel",
        "Sebastian",
        "Sigmund",
        "Sigurd",
        "Sigvard",
        "Simon",
        "Siv",
        "Staffan",
        "Stefan",
        "Stellan",
        "Sten",
        "Sture",
        "Styrbjörn",
        "Svante",
        "Sven",
        "Sverker",
        "Tage",
        "Torbjörn",
        "Tore",
        "Torgny",
        "Torsten",
        "Ulf",
        "Ulrik",
        "Uno",
        "Valdemar",
        "Valentin",
        "Viktor",
        "William",
        "Yngve",
        "Åke",
        "Örjan",
        "Östen"
    );
    private static final List<String> LAST_NAMES = Arrays.asList(
        "Andersson",
        "Johansson",
        "Karlsson",
        "Nilsson",
        "Eriksson",
        "Larsson",
        "Olsson",
        "Persson",
        "Svensson",
        "Gustafsson",
        "Pettersson",
        "Jonsson",
        "Jansson",
        "Hansson",
        "Bengtsson",
        "Jönsson",
        "Lindberg",
        "Jakobsson",
        "Magnusson",
        "Olofsson",
        "Lindström",
        "Lindqvist",
        "Lindgren",
        "Axelsson",
        "Berg",
        "Bergström",
        "Lundberg",
        "Lind",
        "Lundgren",
        "Lundqvist",
        "Mattsson",
        "Berglund",
        "Fredriksson",
        "Sandberg",
        "Henriksson",
        "Forsberg",
        "Sjöberg",
        "Wallin",
        "Engström",
        "Eklund",
        "Danielsson",
        "Lundin",
        "Håkansson",
        "Ali",
        "Mohamed",
        "Björk",
        "Gunnarsson",
        "Bergman",
        "Holm",
        "Wikström",
        "Samuelsson",
        "Fransson",
        "Isaksson",
        "Bergqvist",
        "Nyström",
        "Holmberg",
        "Arvidsson",
        "Löfgren",
        "Söderberg",
        "Nyberg",
        "Blomqvist",
        "Claesson",
        "Nordström",
        "Mårtensson",
        "Lundström",
        "Viklund",
        "Eliasson",
        "Pålsson",
        "Björklund",
        "Berggren",
        "Ahmed",
        "Sandström",
        "Lund",
        "Nordin",
        "Hassan",
        "Ström",
        "Åberg",
        "Hermansson",
        "Ekström",
        "Holmgren",
        "Falk",
        "Dahlberg",
        "Hellström",
        "Hedlund",
        "Sundberg",
        "Sjögren",
        "Ek",
        "Blom",
        "Abrahamsson",
        "Martinsson",
        "Öberg",
        "Andreasson",
        "Månsson",
        "Strömberg",
        "Åkesson",
        "Hansen",
        "Norberg",
        "Jonasson",
        "Lindholm",
        "Dahl"
    );

    private static final List<String> DOMAINS = Arrays.asList(
        "volvo.se",
        "geelysweden.se",
        "ericsson.se",
        "hm.se",
        "skanska.se",
        "vattenfall.se",
        "scania.se",
        "electrolux.se",
        "atlas copco.se",
        "essity.se",
        "ica gruppen.se",
        "sandvik.se",
        "nordea.se",
        "securitas.se",
        "telia.se",
        "investor.se",
        "preem.se",
        "axeljohnson.se",
        "skf.se",
        "assaabloy.se",
        "ssab.se",
        "astrazeneca.se",
        "autoliv.se",
        "ncc.se",
        "peab.se",
        "carlbennet.se",
        "boliden.se",
        "axfood.se",
        "seb.se",
        "sas.se",
        "swedbank.se",
        "if.se",
        "handelsbanken.se",
        "husqvarna.se",
        "postnord.se",
        "sonymobile.se",
        "alfalaval.se",
        "circleksverige.se",
        "okq8.se",
        "hexagon.se",
        "toyotaindustrieseurope.se",
        "stenaaktiebolag.se",
        "abb.se",
        "trelleborg.se",
        "spotify.se",
        "saab.se",
        "volkswagen.se",
        "systembolaget.se",
        "lansforsakringar.se",
        "coopsverige.se"
    );

    /**
     * nextInt(size) returns an index from 0 to size - 1, so any entry can be picked and the index
     * never goes out of bounds.
     */
    public String getFirstName() {
      return FIRST_NAMES.get(RANDOM.nextInt(FIRST_NAMES.size()));
    }

    public String getLastName() {
      return LAST_NAMES.get(RANDOM.nextInt(LAST_NAMES.size()));
    }

    /**
     * Both names are lowercased before cleaning, because the cleaning step keeps only the
     * characters a to z. For "Göran" and "Lindström" the local part becomes "goran.lindstrom". The
     * part after '@' is drawn from DOMAINS independently of the names.
     */
    public String getEmail(String firstName, String lastName) {
      return replaceInvalidChars(firstName.toLowerCase()) + "." + replaceInvalidChars(lastName.toLowerCase()) + "@" + randomWord(DOMAINS);
    }

    /**
     * A single nextBoolean draw picks one of the two icons, each with an even chance.
     */
    public Icon getIcon() {
      return RANDOM.nextBoolean() ?
          new ImageIcon(getClass().getResource("/icons/small/check.png")) :
          new ImageIcon(getClass().getResource("/icons/small/mt_logo.png"));
    }

    /**
     * Maps some Swedish letters to plain ones and then deletes every character outside a to z,
     * including spaces and hyphens. "björn" becomes "bjorn", and "håkansson" becomes "hakansson".
     * The caller must pass lowercase text, because uppercase letters would be deleted here.
     */
    private String replaceInvalidChars(String value) {
      return value.replace("å", "a").
          replace("ä", "ä").
          replace("ö", "o").
          replaceAll("[^a-z]","");
    }

    /**
     * Picks a uniformly random entry. The list must not be empty, since nextInt throws
     * IllegalArgumentException for a bound of zero.
     */
    private String randomWord(List<String> list) {
      int idx = RANDOM.nextInt(list.size());
      return list.get(idx);
    }
  }
}
