// Laghi con le loro gare, consigli e attrezzatura.
const LAGHI_GARE = [
  { id: "lago-verde", gare: [["2020-09-13", "Individuale"], ["2035-09-16", "Coppie"]] },
  { id: "lago-azzurro", gare: [["2035-10-07", "Terne"]] }
];

const CONSIGLI = [
  { nome: "Pasta da trota al mattino" },
  { nome: "Camola del miele con lago freddo" }
];

const VIDEO_LAGHI = [
  { titolo: "Lago Verde dall'alto" }
];

const BATTERIE_CANNE = [
  { nome: "Bombarda 4 metri" },
  { nome: "Canna da spinning 2,4 metri" }
];

function idAttrezzo(nome) {
  return nome.toLowerCase().replace(/[^a-z0-9]+/g, "-");
}
