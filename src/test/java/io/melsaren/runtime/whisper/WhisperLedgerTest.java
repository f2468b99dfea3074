/*
 * Tests check that the ledger keeps item text encrypted on disk, reads it back only with its
 * original key, and filters it by owner, and that field rules and the string-to-enum parsers
 * accept and reject the expected inputs. Each ledger test works in a fresh temporary folder: it
 * appends items, inspects the files written under "whisper/", and then queries the ledger again.
 */
package io.melsaren.runtime.whisper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.crypto.KeyGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WhisperLedgerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Only type, sender, recipient, subject, body and status vary between calls; every other
     * constructor argument is fixed, so the assertions depend on those six alone.
     */
    private static WhisperItem item(WhisperItemType type, String from, String to, String subject, String body,
            WhisperDeliveryStatus status) {
        return new WhisperItem(null, type, from, to, subject, body, "", "", status, true, "", "", null, "");
    }

    /**
     * The rule's owner is always "~ben" and its action is always ALLOW; the type arrives as text,
     * so an unparseable type can make construction itself throw.
     */
    private static WhisperFieldRule rule(String from, String type) {
        return new WhisperFieldRule(null, "~ben", from, type, WhisperFieldAction.ALLOW, true, false, null, "");
    }

    @Test
    public void ledgerStoresItemsEncryptedAndReadsThemBackByOwner() throws Exception {
        Path store = temp.getRoot().toPath();
        WhisperLedger ledger = WhisperLedger.at(store);
        ledger.append(item(WhisperItemType.WHISPER, "~ana", "~ben", "Lunch plans", "Meet at noon", null), "~ana");
        ledger.append(item(WhisperItemType.VAULT_ITEM, "~ana", "", "Passport scan", "Number X1234567", null), "~ana");
        ledger.append(item(WhisperItemType.WHISPER, "~eve", "~ben", "Prize claim", "Click this link",
                WhisperDeliveryStatus.BLOCKED), "~eve");

        // Reads the raw JSON-lines file that append wrote beneath the store root.
        String written = Files.readString(store.resolve("whisper/ledger.jsonl"));
        // Each subject and body fragment is checked separately, so plaintext in any single field
        // fails the test and the message names the leaked word.
        for (String secret : List.of("Lunch", "noon", "Passport", "X1234567", "Prize", "Click")) {
            assertFalse(secret, written.contains(secret));
        }
        // Two items are addressed to "~ben", but the one from "~eve" is BLOCKED and does not
        // appear, so the inbox returns only the body from "~ana".
        assertEquals(List.of("Meet at noon"), ledger.inbox("~ben").stream().map(WhisperItem::body).toList());
        assertEquals(List.of("Number X1234567"), ledger.vault("~ana").stream().map(WhisperItem::body).toList());
        // items() returns every appended item in append order, including the blocked one and the
        // vault item.
        assertEquals(List.of("Lunch plans", "Passport scan", "Prize claim"),
                ledger.items().stream().map(WhisperItem::subject).toList());
    }

    @Test
    public void readingFailsAfterTheKeyIsReplacedOrRemoved() throws Exception {
        Path store = temp.getRoot().toPath();
        WhisperLedger ledger = WhisperLedger.at(store);
        ledger.append(item(WhisperItemType.WHISPER, "~ana", "~ben", "Lunch plans", "Meet at noon", null), "~ana");
        // Builds a fresh 256-bit AES key, which differs from the key the ledger created for the
        // first append.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        Path key;
        // Takes the first entry in the keys directory; the single append above is expected to have
        // produced one key file there.
        try (Stream<Path> keys = Files.list(store.resolve("whisper/keys"))) {
            key = keys.findFirst().orElseThrow();
        }
        // The replacement is written as Base64 with a trailing newline, so the ledger is run
        // against a wrong key rather than an empty file.
        Files.writeString(key, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()) + "\n");
        // A wrong key and a missing key must both surface as WhisperException.
        assertThrows(WhisperException.class, ledger::items);
        Files.delete(key);
        assertThrows(WhisperException.class, ledger::items);
    }

    @Test
    public void fieldRulesMatchBySenderAndTypeWithWildcards() {
        // The sender "~Ana" still matches "~ana", so sender comparison ignores case, and the type
        // text "vault_item" maps to VAULT_ITEM.
        WhisperFieldRule exact = rule("~Ana", "vault_item");
        assertTrue(exact.matches("~ana", WhisperItemType.VAULT_ITEM));
        assertFalse(exact.matches("~ben", WhisperItemType.VAULT_ITEM));
        assertFalse(exact.matches("~ana", WhisperItemType.WHISPER));
        WhisperFieldRule anySender = rule("*", "whisper");
        assertTrue(anySender.matches("~ben", WhisperItemType.WHISPER));
        assertFalse(anySender.matches("~ben", WhisperItemType.DROP));
        // A null type matches every item type, while the sender is still compared.
        WhisperFieldRule anyType = rule("~ana", null);
        assertTrue(anyType.matches("~ana", WhisperItemType.DROP));
        assertFalse(anyType.matches("~ben", WhisperItemType.DROP));
        // A type with a space instead of an underscore is rejected when the rule is built.
        assertThrows(WhisperException.class, () -> rule("*", "vault item"));
    }

    @Test
    public void whisperCodesParseIncludingHyphenFormsAndRejectUnknownOnes() {
        // Parsing trims surrounding spaces, ignores case, and accepts a hyphen where the constant
        // has an underscore.
        assertEquals(WhisperItemType.VAULT_ITEM, WhisperItemType.from(" Vault-Item "));
        assertEquals(WhisperDeliveryStatus.BLOCKED, WhisperDeliveryStatus.from("BLOCKED"));
        assertEquals(WhisperFieldAction.REQUIRE_TICKAUTH, WhisperFieldAction.from("require-tickauth"));
        assertEquals(WhisperSyncConflictPolicy.REMOTE_WINS, WhisperSyncConflictPolicy.from("remote-wins"));
        // Blank or null input falls back to a default for some enums, while WhisperDeliveryStatus
        // rejects an empty string.
        assertEquals(WhisperSyncStatus.PENDING, WhisperSyncStatus.from(" "));
        assertEquals(WhisperSpaceRole.MEMBER, WhisperSpaceRole.from(null));
        assertThrows(WhisperException.class, () -> WhisperItemType.from("letter"));
        assertThrows(WhisperException.class, () -> WhisperDeliveryStatus.from(""));
        assertThrows(WhisperException.class, () -> WhisperSpaceRole.from("guest"));
    }
}
