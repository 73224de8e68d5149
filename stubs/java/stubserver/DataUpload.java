package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the server replacement: adds the rows of an uploaded spreadsheet (.xlsx, first sheet,
 * a header row of field ids) to a data source. A file that is no spreadsheet, names a column twice,
 * lacks a field of the data source or has a value that isn't a number in a numeric field is
 * refused with the error code that says so.
 */
final class DataUpload {
    static final int DUPLICATE_COLUMN = 1001;
    static final int NO_COLUMN = 1002;
    static final int INCORRECT_FILE_FORMAT = 1003;
    static final int INCORRECT_COLUMN_FORMAT = 1004;

    private DataUpload() {
    }

    /**
     * The number of rows added to the app's data source from the file.
     */
    static int importRows(AppData app, int dataSourceId, int userId, byte[] file) {
        JsonObject dataSource = app.dataSource(dataSourceId);
        if (dataSource == null) {
            throw new ApiError(404, ApiError.UNKNOWN_DATA_SOURCE, "Unknown data source " + dataSourceId);
        }
        List<List<String>> sheet = readSheet(file);
        if (sheet == null || sheet.isEmpty()) {
            throw new ApiError(400, INCORRECT_FILE_FORMAT, "The file is no spreadsheet");
        }
        List<String> header = sheet.get(0);
        Set<String> seen = new LinkedHashSet<>();
        Set<String> duplicated = new LinkedHashSet<>();
        for (String column : header) {
            if (!seen.add(column)) {
                duplicated.add(column);
            }
        }
        if (!duplicated.isEmpty()) {
            throw new ApiError(400, DUPLICATE_COLUMN, String.join(", ", duplicated));
        }
        List<String> missing = new ArrayList<>();
        Set<String> badFormat = new LinkedHashSet<>();
        for (JsonElement element : dataSource.getAsJsonArray("fields")) {
            String field = element.getAsJsonObject().get("id").getAsString();
            int column = header.indexOf(field);
            if (column < 0) {
                missing.add(field);
            } else if ("numeric".equals(element.getAsJsonObject().get("fieldType").getAsString())) {
                for (List<String> row : sheet.subList(1, sheet.size())) {
                    String value = column < row.size() ? row.get(column) : "";
                    if (!value.isEmpty() && !value.matches("-?\\d+(\\.\\d+)?")) {
                        badFormat.add(field);
                    }
                }
            }
        }
        if (!missing.isEmpty()) {
            throw new ApiError(400, NO_COLUMN, String.join(", ", missing));
        }
        if (!badFormat.isEmpty()) {
            throw new ApiError(400, INCORRECT_COLUMN_FORMAT, String.join(", ", badFormat));
        }
        List<JsonObject> rows;
        synchronized (app.rows) {
            rows = app.rows.computeIfAbsent(dataSourceId, id -> new ArrayList<>());
        }
        synchronized (rows) {
            for (List<String> values : sheet.subList(1, sheet.size())) {
                JsonObject row = new JsonObject();
                for (int i = 0; i < header.size(); i++) {
                    row.addProperty(header.get(i), i < values.size() ? values.get(i) : "");
                }
                row.addProperty("snappii_primary_key", UUID.randomUUID().toString());
                row.addProperty("snappii_userid", String.valueOf(userId));
                row.addProperty("snappii_is_deleted", "false");
                row.addProperty("snappii_last_update", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date()));
                rows.add(row);
            }
        }
        return sheet.size() - 1;
    }

    /**
     * The first sheet's rows of cell texts; null when the file is no spreadsheet.
     */
    private static List<List<String>> readSheet(byte[] file) {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), StubServer.readAll(zip));
            }
            String sheetName = null;
            for (String name : entries.keySet()) {
                if (sheetName == null && name.startsWith("xl/worksheets/") && name.endsWith(".xml")) {
                    sheetName = name;
                }
            }
            if (sheetName == null) {
                return null;
            }
            List<String> shared = new ArrayList<>();
            if (entries.containsKey("xl/sharedStrings.xml")) {
                NodeList items = parse(entries.get("xl/sharedStrings.xml")).getElementsByTagName("si");
                for (int i = 0; i < items.getLength(); i++) {
                    shared.add(items.item(i).getTextContent());
                }
            }
            List<List<String>> rows = new ArrayList<>();
            NodeList rowNodes = parse(entries.get(sheetName)).getElementsByTagName("row");
            for (int r = 0; r < rowNodes.getLength(); r++) {
                List<String> row = new ArrayList<>();
                NodeList cells = ((Element) rowNodes.item(r)).getElementsByTagName("c");
                for (int c = 0; c < cells.getLength(); c++) {
                    Element cell = (Element) cells.item(c);
                    int column = cell.hasAttribute("r") ? column(cell.getAttribute("r")) : row.size();
                    while (row.size() < column) {
                        row.add("");
                    }
                    String text = cell.getTextContent().trim();
                    row.add("s".equals(cell.getAttribute("t")) ? shared.get(Integer.parseInt(text)) : text);
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The column's index of a cell reference: "A1" is 0, "C7" is 2.
     */
    private static int column(String reference) {
        int column = 0;
        for (char letter : reference.replaceAll("\\d", "").toCharArray()) {
            column = column * 26 + (letter - 'A' + 1);
        }
        return column - 1;
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }
}
